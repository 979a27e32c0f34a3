/*
 * Holds a movie's category, video URL, points and a watch duration defaulting to 30.
 */
package com.galvitec.app.models

data class Movie(
    val id: Int,
    val title: String,
    val category: String,
    val thumbnail: String,
    val video_url: String,
    val points: Int,
    val watchDuration: Int = 30
)
