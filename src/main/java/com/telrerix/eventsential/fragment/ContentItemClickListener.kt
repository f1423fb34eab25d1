/*
 * Flips a custom list row's selection between 1 and 0 when its toggle is tapped. It stores the new
 * level through the list fragment, sets the toggle to the fragment's selected or unselected
 * drawable, and gives haptic feedback.
 */
package com.telrerix.eventsential.fragment

import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.ImageView

import com.telrerix.eventsential.greendao.CustomListItem

internal class ContentItemClickListener(
        private val adapter: CustomListFragment.ContentAdapter,
        private val item: CustomListItem
) : View.OnClickListener {
    override fun onClick(view: View) {
        try {
            // Any level other than exactly 1, including null or 2, counts as unselected, so a tap
            // selects it and gives 1. Only level 1 goes back to 0.
            val newInterestLevel = item.interestLevel == null || item.interestLevel != 1
            val newInterestLevelInt = if (newInterestLevel) 1 else 0

            val fragment = adapter.fragment
            fragment.updateAgendaSelection(item.id, item.name, newInterestLevelInt)

            val imgVw = view as? ImageView
            imgVw?.setImageDrawable(if (newInterestLevelInt == 1) fragment.selected else fragment.unselected)
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        } catch (ex: Exception) {
            Log.e(TAG, "Exception caught while attempting to update session selection: " + ex.message)
            if (ex.message == null)
                ex.printStackTrace()
        }

    }

    companion object {
        private val TAG = "CustomListFragment"
    }
}
