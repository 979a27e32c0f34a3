/*
 * Groups a list of videos under a single category name.
 */
package com.galvitec.app.models

data class YouTubeCategoryData(
    val category: String,
    val videos: List<YouTubeVideo>
)
