/*
 * Cycles a related exhibitor's interest level through 0, 1, 2 and back to 0 on each toggle tap. It
 * reads the current level from the view's tag, saves the new one through
 * CustomListDetailFragment.updateExhibitorSelection, then updates the icon and tag so the next tap
 * continues the cycle.
 */
package com.telrerix.eventsential.fragment

import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.telrerix.eventsential.R

internal class ExhibitorClickListener(
        private val exhibitorName: String,
        private val fragment: CustomListDetailFragment,
        private val inflater: LayoutInflater,
        private val featuredItems: Map<*, *>
) : View.OnClickListener {
    override fun onClick(view: View) {
        try {
            val exhibitorId = view.getTag(R.id.exhibitorListItemExhibitorId) as Long
            val interestLevel = view.getTag(R.id.exhibitorListItemInterestLevel) as? Int
            var intervalInterestLevel = interestLevel ?: 0
            // Out-of-range levels, below 0 or 2 and up, reset to 0. Otherwise the level rises by
            // one, e.g. 0 gives 1 and 1 gives 2.
            if (intervalInterestLevel >= 2 || intervalInterestLevel < 0)
                intervalInterestLevel = 0
            else
                intervalInterestLevel++

            fragment.updateExhibitorSelection(exhibitorId, exhibitorName, intervalInterestLevel)

            when (intervalInterestLevel) {
                // These icons come straight from resources, without the branding tint the fragment
                // gives its selected exhibitor drawable.
                0 -> (view as ImageView).setImageResource(R.drawable.exhibitor_unselected)
                1 -> (view as ImageView).setImageResource(R.drawable.exhibitor_selected)
                2 -> (view as ImageView).setImageResource(R.drawable.exhibitor_visited)
            }
            view.setTag(R.id.exhibitorListItemInterestLevel, intervalInterestLevel)
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        } catch (ex: Exception) {
            Log.e(TAG, "Exception caught while attempting to update exhibitor selection: " + ex.message)
            if (ex.message == null)
                ex.printStackTrace()
        }

    }

    companion object {
        private val TAG = "CustomListDetailFrag"
    }
}
