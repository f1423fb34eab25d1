/*
 * Groups several PackedConversation objects with one currentThrough value for the whole set. Both
 * fields are null when built through the empty constructor.
 */
package com.telrerix.eventsential.model;

import java.util.List;

public class PackedConversationSet {
    private List<PackedConversation> conversations;
    /**
     * Set-level value, separate from the currentThrough that each PackedConversation carries;
     * nothing here keeps the two in step.
     */
    private Long currentThrough;

    public PackedConversationSet() {
    }

    public PackedConversationSet(List<PackedConversation> conversations, Long currentThrough) {
        this.conversations = conversations;
        this.currentThrough = currentThrough;
    }

    public List<PackedConversation> getConversations() {
        return conversations;
    }

    public void setConversations(List<PackedConversation> conversations) {
        this.conversations = conversations;
    }

    public Long getCurrentThrough() {
        return currentThrough;
    }

    public void setCurrentThrough(Long currentThrough) {
        this.currentThrough = currentThrough;
    }
}
