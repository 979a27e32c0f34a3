/*
 * Pairs an artist's name with an image string for trending listings.
 */
package com.galvitec.app.models

data class TrendingArtist(
    val name: String,
    val image: String
)
