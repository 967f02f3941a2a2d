/*
 * Discards SMS-reply sync state and progress callbacks; both methods do nothing.
 */
package com.torsazo.ticdevice.adapter

import com.yc.nadalsdk.listener.SmsReplySyncListener

class SmsReplySyncStateListener : SmsReplySyncListener {
    override fun onSmsReplySyncState(state: Int) {}

    override fun onSmsReplySyncProgress(progress: Int) {}
}
