/*
 * An immutable feed entry whose fields are all set in the constructor. Each flag says whether its
 * text is HTML or plain text, so a caller picks the rendering per field: for example, an HTML
 * summary with plain-text content.
 */
package com.telrerix.eventsential.model;

import java.util.Date;

/**
 * One entry of a feed. The summary and the content may each be HTML or plain text.
 */
public class FeedItem {
    private String id;
    private String title;
    private Date publishDate;
    private String summary;
    /**
     * Applies only to summary; contentIsHtml is the separate flag for content.
     */
    private boolean summaryIsHtml;
    private String link;
    private String content;
    private boolean contentIsHtml;

    /**
     * publishDate may be null; per getPublishDate, that means the date was missing or could not be
     * parsed.
     */
    public FeedItem(String id, String title, Date publishDate, String summary, boolean summaryIsHtml, String link, String content, boolean contentIsHtml) {
        this.id = id;
        this.title = title;
        this.publishDate = publishDate;
        this.summary = summary;
        this.summaryIsHtml = summaryIsHtml;
        this.link = link;
        this.content = content;
        this.contentIsHtml = contentIsHtml;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null when the entry had no date or it could not be parsed.
     */
    public Date getPublishDate() {
        return publishDate;
    }

    public String getSummary() {
        return summary;
    }

    public boolean isSummaryHtml() {
        return summaryIsHtml;
    }

    public String getLink() {
        return link;
    }

    public String getContent() {
        return content;
    }

    public boolean isContentHtml() {
        return contentIsHtml;
    }
}
