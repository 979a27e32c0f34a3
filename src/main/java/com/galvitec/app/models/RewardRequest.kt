package com.galvitec.app.models

// Rewards
data class RewardRequest(
    val user_id: Int,
    val content_type: String,
    val content_id: Int,
    val points: Int
)
