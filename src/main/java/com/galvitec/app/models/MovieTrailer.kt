/*
 * Holds a trailer's video id, points, watched flag and duration, and builds its display text from
 * watchSeconds alone, not from watchTime.
 */
package com.galvitec.app.models

data class MovieTrailer(
    val id: Int,
    val title: String,
    val category: String,
    val videoId: String,
    val thumbnail: String,
    val points: Int,
    val watchTime: String = "00:00:30",
    val watchSeconds: Int = 30,
    val watched: Boolean = false
) {
    // Formats watchSeconds as "Xh Ym Zs", dropping leading zero units
    val formattedWatchTime: String
        get() {
            val hours = watchSeconds / 3600
            // Minutes come from the remainder after whole hours, so 3725 seconds gives 2.
            val minutes = (watchSeconds % 3600) / 60
            val seconds = watchSeconds % 60
            
            return when {
                // Zero inner units still print, so 3605 seconds gives "1h 0m 5s".
                hours > 0 -> "${hours}h ${minutes}m ${seconds}s"
                minutes > 0 -> "${minutes}m ${seconds}s"
                else -> "${seconds}s"
            }
        }
}
