/*
 * Holds one track's metadata, points and listen duration, with helpers that turn the duration and
 * cover image into values ready for display.
 */
package com.galvitec.app.models

data class MusicTrack(
    val id: Int,
    val title: String,
    val artist: String,
    val genre: String,
    val year: Int,
    val audio_url: String,
    val cover_image: String? = null,
    val points: Int,
    val watch_time: String = "00:00:30",  // Format: HH:MM:SS
    val watch_seconds: Int = 30,
    val is_trending: Int = 0
) {
    /**
     * Built from watch_seconds alone, ignoring watch_time, and shows only the two largest units:
     * 3725 gives "1h 2m", 90 gives "1m 30s".
     */
    fun getFormattedWatchTime(): String {
        val hours = watch_seconds / 3600
        val minutes = (watch_seconds % 3600) / 60
        val seconds = watch_seconds % 60
        return when {
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m ${seconds}s"
            else -> "${seconds}s"
        }
    }

    fun getCoverImageUrl(): String? {
        // An empty cover string is treated like a missing one.
        return cover_image?.takeIf { it.isNotEmpty() }
    }
}
