/*
 * Holds the parsed directory: its entry list and the labels of its two custom fields. All of them
 * are set once in the constructor, and there are no setters.
 */
package com.telrerix.eventsential.model;

import java.util.List;

/**
 * The parsed social directory: its entries and the labels of its two custom fields.
 */
public class PackedDirectory {
    private List<PackedDirectoryEntry> entries;
    private String custom1Label;
    private String custom2Label;

    /**
     * The list is stored exactly as passed; no copy is made here.
     */
    public PackedDirectory(List<PackedDirectoryEntry> entries, String custom1Label, String custom2Label) {
        this.entries = entries;
        this.custom1Label = custom1Label;
        this.custom2Label = custom2Label;
    }

    public List<PackedDirectoryEntry> getEntries() {
        return entries;
    }

    public String getCustom1Label() {
        return custom1Label;
    }

    public String getCustom2Label() {
        return custom2Label;
    }
}
