/*
 * Carries the user id, music id and points sent for a music reward.
 */
package com.galvitec.app.models

data class MusicRewardRequest(
    val user_id: Int,
    val music_id: Int,
    val points: Int
)
