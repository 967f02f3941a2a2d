/*
 * Matches pending-delete pairs whose first element equals fileSn; the string part is ignored.
 */
package com.torsazo.ticdevice.adapter

internal class PendingDeleteMatcher(
    private val fileSn: Int
) : (Pair<Int, String>) -> Boolean {
    override fun invoke(pending: Pair<Int, String>): Boolean {
        return pending.first == fileSn
    }
}
