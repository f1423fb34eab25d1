package com.telrerix.eventsential.fragment

/**
 * At 16 characters, this is within the 23-character tag limit older Android releases enforce.
 */
private val TAG = "EventItemDetFrag"
