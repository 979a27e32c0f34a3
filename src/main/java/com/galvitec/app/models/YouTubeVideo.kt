/*
 * Describes a video with its points and watch duration; the formatted time is computed only from
 * watchSeconds and ignores the watchTime string.
 */
package com.galvitec.app.models

data class YouTubeVideo(
    val id: Int,
    val title: String,
    val category: String,
    val videoId: String,
    val thumbnail: String,
    val points: Int,
    val watchTime: String = "00:00:30",
    val watchSeconds: Int = 30
) {
    // Helper for formatted watch time
    fun getFormattedWatchTime(): String {
        val hours = watchSeconds / 3600
        val minutes = (watchSeconds % 3600) / 60
        val seconds = watchSeconds % 60

        // Shows at most two units: 3725 seconds gives "1h 2m", 90 gives "1m 30s", and the default
        // 30 gives "30s".
        return when {
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m ${seconds}s"
            else -> "${seconds}s"
        }
    }
}
