/*
 * Keeps one shared instance that passes the current text, feed JSON and feed item from the caller
 * that sets them to whoever calls getInstance later. Nothing is synchronized or cleared here, so
 * each value stays until it is overwritten.
 */
package com.telrerix.eventsential.model;

public class ContentStash {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final ContentStash ourInstance = new ContentStash();

    public static ContentStash getInstance() {
        return ourInstance;
    }
    private ContentStash() { }

    private String activeTextBlob = null;
    public String getActiveTextBlob() { return activeTextBlob; }
    public void setActiveTextBlob(String activeTextBlob) { this.activeTextBlob = activeTextBlob; }

    private String activeFeedJson = null;
    public String getActiveFeedJson() { return activeFeedJson; }
    public void setActiveFeedJson(String activeFeedJson) { this.activeFeedJson = activeFeedJson; }

    private FeedItem activeFeedItem = null;
    public FeedItem getActiveFeedItem() { return activeFeedItem; }
    public void setActiveFeedItem(FeedItem activeFeedItem) { this.activeFeedItem = activeFeedItem; }
}
