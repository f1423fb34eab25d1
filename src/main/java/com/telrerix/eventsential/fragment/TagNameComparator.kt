/*
 * Orders tags case-insensitively by sortLabel, falling back to name when sortLabel is null or
 * blank.
 */
package com.telrerix.eventsential.fragment

import com.telrerix.eventsential.greendao.Tag

import java.util.Comparator

object TagNameComparator : Comparator<Tag> {
    override fun compare(lhs: Tag, rhs: Tag): Int {
        val lhName = if (lhs.sortLabel == null || lhs.sortLabel.isBlank()) lhs.name else lhs.sortLabel
        val rhName = if (rhs.sortLabel == null || rhs.sortLabel.isBlank()) rhs.name else rhs.sortLabel
        // E.g. "alpha" sorts before "Beta".
        return lhName.compareTo(rhName, ignoreCase = true)
    }
}
