package com.galvitec.app.models

// Category model for videos
data class MovieTrailerCategory(
    val id: Int,
    val name: String
)
