/*
 * Holds a music track's artist, year, audio URL, points and is_trending value.
 */
package com.galvitec.app.models

data class Music(
    val id: Int,
    val title: String,
    val artist: String,
    val year: Int,
    val audio_url: String,
    val points: Int,
    val is_trending: Int
)
