/*
 * Bundles a timeline post with its comments, likes and a visibleComments count. The one-argument
 * constructor leaves comments and likes null rather than empty, so readers must check for null
 * before iterating; the four-argument one stores everything as given.
 */
package com.telrerix.eventsential.model;

import com.telrerix.eventsential.greendao.TimelineComment;
import com.telrerix.eventsential.greendao.TimelineLike;
import com.telrerix.eventsential.greendao.TimelinePost;

import java.util.List;

public class PackedTimelinePost {
    private TimelinePost post;
    private List<TimelineComment> comments;
    private List<TimelineLike> likes;
    /**
     * Kept separate from the comments list; nothing here ties it to the list's size or keeps it in
     * range.
     */
    private int visibleComments;

    /**
     * Example: new PackedTimelinePost(post).getComments() returns null, and getVisibleComments()
     * returns 0.
     */
    public PackedTimelinePost(TimelinePost post) {
        this.post = post;
        this.comments = null;
        this.likes = null;
        this.visibleComments = 0;
    }


    public PackedTimelinePost(TimelinePost post, List<TimelineComment> comments, List<TimelineLike> likes, int visibleComments) {
        this.post = post;
        this.comments = comments;
        this.likes = likes;
        this.visibleComments = visibleComments;
    }

    public TimelinePost getPost() {
        return post;
    }

    public void setPost(TimelinePost post) {
        this.post = post;
    }

    public List<TimelineComment> getComments() {
        return comments;
    }

    public void setComments(List<TimelineComment> comments) {
        this.comments = comments;
    }

    public List<TimelineLike> getLikes() {
        return likes;
    }

    public void setLikes(List<TimelineLike> likes) {
        this.likes = likes;
    }

    public int getVisibleComments() {
        return visibleComments;
    }

    public void setVisibleComments(int visibleComments) {
        this.visibleComments = visibleComments;
    }
}
