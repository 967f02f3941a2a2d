/*
 * Discards contact-sync state and progress callbacks; both methods do nothing.
 */
package com.torsazo.ticdevice.adapter

import com.yc.nadalsdk.listener.ContactsSyncListener

class ContactsSyncStateListener : ContactsSyncListener {
    override fun onContactsSyncState(state: Int) {}

    override fun onContactsSyncProgress(progress: Int) {}
}
