/*
 * Negative-button handler for the child-session prompt. It does nothing, and the dialog closes on
 * its own.
 */
package com.telrerix.eventsential.fragment

import android.content.DialogInterface

internal object SessionCancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // remove prompt
    }
}
