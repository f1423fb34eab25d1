/*
 * Snapshot form of a packed timeline post: the post, comments and likes are held as snapshot
 * entity types tied to a snapshotId. One constructor builds them by converting a
 * PackedTimelinePost through Tools, the other two take snapshot objects directly. visibleComments
 * starts at 0 in both the one-post and the converting constructors.
 */
package com.telrerix.eventsential.model;

import com.telrerix.eventsential.greendao.TimelineSnapshotComment;
import com.telrerix.eventsential.greendao.TimelineSnapshotLike;
import com.telrerix.eventsential.greendao.TimelineSnapshotPost;
import com.telrerix.eventsential.util.Tools;

import java.util.List;

public class PackedTimelineSnapshotPost {
    private Long snapshotId;
    private TimelineSnapshotPost post;
    private List<TimelineSnapshotComment> comments;
    private List<TimelineSnapshotLike> likes;
    /**
     * As in PackedTimelinePost, a count held apart from the comments list.
     */
    private int visibleComments;



    /**
     * Leaves comments and likes null, not empty, so readers must check before iterating.
     */
    public PackedTimelineSnapshotPost(Long snapshotId, TimelineSnapshotPost post) {
        this.snapshotId = snapshotId;
        this.post = post;
        this.comments = null;
        this.likes = null;
        this.visibleComments = 0;
    }


    public PackedTimelineSnapshotPost(Long snapshotId, TimelineSnapshotPost post, List<TimelineSnapshotComment> comments, List<TimelineSnapshotLike> likes, int visibleComments) {
        this.snapshotId = snapshotId;
        this.post = post;
        this.comments = comments;
        this.likes = likes;
        this.visibleComments = visibleComments;
    }

    /**
     * post.getPost() is called directly, so a null argument throws NullPointerException. Comments
     * and likes may be null when the source came from PackedTimelinePost's one-argument
     * constructor; they are passed to Tools unchanged, so the result depends on how Tools handles
     * null. The visible count is reset to 0 rather than copied from post.getVisibleComments().
     */
    public PackedTimelineSnapshotPost(Long snapshotId, PackedTimelinePost post) {
        this.snapshotId = snapshotId;
        // The same snapshotId is passed to each conversion, so post, comments and likes all carry
        // the id stored here.
        this.post = Tools.convertTimelinePostToSnapshot(snapshotId, post.getPost());
        this.comments = Tools.convertTimelineCommentsToSnapshot(snapshotId, post.getComments());
        this.likes = Tools.convertTimelineLikesToSnapshot(snapshotId, post.getLikes());
        this.visibleComments = 0;
    }

    public Long getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(Long snapshotId) {
        this.snapshotId = snapshotId;
    }

    public TimelineSnapshotPost getPost() {
        return post;
    }

    public void setPost(TimelineSnapshotPost post) {
        this.post = post;
    }

    public List<TimelineSnapshotComment> getComments() {
        return comments;
    }

    public void setComments(List<TimelineSnapshotComment> comments) {
        this.comments = comments;
    }

    public List<TimelineSnapshotLike> getLikes() {
        return likes;
    }

    public void setLikes(List<TimelineSnapshotLike> likes) {
        this.likes = likes;
    }

    public int getVisibleComments() {
        return visibleComments;
    }

    public void setVisibleComments(int visibleComments) {
        this.visibleComments = visibleComments;
    }

}
