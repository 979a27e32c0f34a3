package com.galvitec.app.utils

import android.content.Context
import android.widget.TextView

/**
 * CP Points Utility Functions
 * Shared functions for CP points display
 */
object CPPointsHelper {

    /**
     * Update CP points display in the UI
     * @param context Android context
     * @param textView TextView to update
     * @param points Points to display
     */
    fun updatePointsDisplay(context: Context, textView: TextView, points: Int) {
        // Shows bare digits only; the " CP" suffix from formatPoints is not added here.
        textView.text = points.toString()
    }

    /**
     * Get formatted CP points string
     * @param points Points value
     * @return Formatted points string
     */
    fun formatPoints(points: Int): String {
        // For example 1500 gives "1500 CP", with no thousands separator or locale formatting.
        return "$points CP"
    }
}
