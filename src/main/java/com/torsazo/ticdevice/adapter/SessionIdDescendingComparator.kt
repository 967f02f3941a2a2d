/*
 * Orders FileInfo entries by sessionId with the largest first, by swapping the arguments to
 * compareValues. For example, sessions 3, 7, 5 sort as 7, 5, 3.
 */
package com.torsazo.ticdevice.adapter

import com.torsazo.ticdevice.cardBle.CardBleParser

internal class SessionIdDescendingComparator : Comparator<CardBleParser.FileInfo> {
    override fun compare(a: CardBleParser.FileInfo, b: CardBleParser.FileInfo): Int {
        return compareValues(b.sessionId, a.sessionId)
    }

}
