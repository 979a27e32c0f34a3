package com.galvitec.app.models

// Category wise movies wrapper
data class MovieCategoryData(
    val category: String,
    val movies: List<MovieTrailer>
)
