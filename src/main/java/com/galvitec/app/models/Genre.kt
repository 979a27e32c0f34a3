/*
 * One music genre from getGenres, with field names matching the server's JSON keys.
 */
package com.galvitec.app.models

data class Genre(
    val id: Int,
    val name: String,
    val icon_url: String,
    val display_order: Int
)
