/*
 * Handles the toggle of a related session that has child sessions. It asks in a dialog whether to
 * add or remove the session with all its children. Only on confirmation does it store the new
 * level for the parent and, through updateChildSessionSelections, for each active child. After
 * that it updates the parent-session icon and the scheduleListItemIsSelected tag, so the next tap
 * offers the opposite action.
 */
package com.telrerix.eventsential.fragment

import android.app.AlertDialog
import android.content.DialogInterface
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.telrerix.eventsential.R

internal class SessionClickListener(
        private val sessionName: String,
        private val fragment: CustomListDetailFragment,
        private val inflater: LayoutInflater,
        private val sb: StringBuilder,
        private val featuredItems: Map<*, *>
) : View.OnClickListener {
    override fun onClick(view: View) {
        try {
            val sessionId = view.getTag(R.id.itemId) as Long
            val isSelected = view.getTag(R.id.scheduleListItemIsSelected) as? Int
            // Any level but 1, including null, means add and gives 1. Level 1 means remove and
            // gives 0.
            val newInterestLevel = isSelected == null || isSelected != 1
            var newInterestLevelInt = if (newInterestLevel) 1 else 0

            val prompt = if (isSelected == null || isSelected != 1)
                fragment.resources.getString(R.string.AddChildSessions)
            else
                fragment.resources.getString(R.string.RemoveChildSessions)
            // The fragment's child-session label fills "[sub-sessions]" and this session's name
            // fills "[parentSessionName]".
            val updatedPrompt = prompt.replace("[sub-sessions]", fragment.childSessionsLabel).replace("[parentSessionName]", sessionName)

            val addItem = isSelected == null || isSelected != 1
            val addText = if (addItem) R.string.Add else R.string.Remove
            val imgVw = view as ImageView

            val dlg = AlertDialog.Builder(fragment.context)
            dlg.setMessage(updatedPrompt)
            dlg.setNegativeButton(R.string.Cancel, SessionCancelClickListener)
            // Only the positive button changes anything. Cancel leaves the level, icon and tag as
            // they were.
            dlg.setPositiveButton(addText, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    fragment.updateSessionSelection(sessionId, sessionName, newInterestLevelInt)
                    fragment.updateChildSessionSelections(sessionId, newInterestLevelInt)

                    imgVw.setImageDrawable(if (newInterestLevelInt == 1) fragment.parentSessionSelected else fragment.parentSessionUnselected)
                    imgVw.setTag(R.id.scheduleListItemIsSelected, newInterestLevelInt)
                    imgVw.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                }
            })
            dlg.show()
        } catch (ex: Exception) {
            Log.e(TAG, "Exception caught while attempting to update session selection: " + ex.message)
            if (ex.message == null)
                ex.printStackTrace()
        }

    }

    companion object {
        private val TAG = "CustomListDetailFrag"
    }
}
