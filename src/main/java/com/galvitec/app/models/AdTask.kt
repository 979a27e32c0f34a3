/*
 * Describes one getAds entry, with snake_case names matching the JSON keys Gson reads.
 */
package com.galvitec.app.models

data class AdTask(
    val id: Int,
    val title: String,
    val description: String?,
    val type: String,
    val content: String,
    val points: Int,
    val watch_time: Int
)
