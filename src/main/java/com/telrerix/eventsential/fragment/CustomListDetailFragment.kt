package com.telrerix.eventsential.fragment

/**
 * Same log tag string as the click listeners in this package.
 */
private val TAG = "CustomListDetailFrag"
