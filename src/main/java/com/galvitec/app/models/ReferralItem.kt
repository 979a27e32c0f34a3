/*
 * Carries one referred user's names, creation time, points awarded and active flag.
 */
package com.galvitec.app.models

data class ReferralItem(
    val username: String,
    val first_name: String,
    val last_name: String,
    val created_at: String,
    val points_awarded: Int,
    val referred_user_active: Int
)
