package com.skt.tid.oidc1.common

import java.io.Serializable

/**
 * Pairs a label with a sortKey and orders instances by sortKey alone, using case-sensitive
 * lexicographic String comparison, so the label never affects the order.
 */
class SortablePair : Serializable, Comparable<SortablePair> {
    var label = ""
    var sortKey = ""

    override fun compareTo(other: SortablePair): Int {
        val mine = sortKey
        val theirs = other.sortKey
        return if (mine === theirs) {
            0
        } else if (mine == null) {
            -1
        } else if (theirs == null) {
            1
        } else {
            mine.compareTo(theirs)
        }
    }
}
