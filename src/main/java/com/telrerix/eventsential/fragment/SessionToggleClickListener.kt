/*
 * Toggles a related session without children at once. Anything but level 1 becomes 1, and 1
 * becomes 0. The new level is saved through CustomListDetailFragment.updateSessionSelection, then
 * the icon and the scheduleListItemIsSelected tag are updated for the next tap.
 */
package com.telrerix.eventsential.fragment

import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.telrerix.eventsential.R

internal class SessionToggleClickListener(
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
            val newInterestLevel = isSelected == null || isSelected != 1
            val newInterestLevelInt = if (newInterestLevel) 1 else 0

            // Saved before the view changes. If saving throws, the catch leaves the icon and tag
            // as they were.
            fragment.updateSessionSelection(sessionId, sessionName, newInterestLevelInt)

            (view as ImageView).setImageDrawable(if (newInterestLevelInt == 1) fragment.sessionSelected else fragment.sessionUnselected)
            // The next tap reads this tag, not the entity.
            view.setTag(R.id.scheduleListItemIsSelected, newInterestLevelInt)
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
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
