/*
 * Holds one leaderboard entry: names, total points and a rank defaulting to 0.
 */
package com.galvitec.app.models

data class LeaderboardUser(
    val id: Int,
    val username: String,
    val first_name: String,
    val last_name: String,
    val total_points: Int,
    val rank: Int = 0
)
