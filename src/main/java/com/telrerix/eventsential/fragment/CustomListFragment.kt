package com.telrerix.eventsential.fragment

/**
 * Same log tag string as ContentItemClickListener uses.
 */
private val TAG = "CustomListFragment"
