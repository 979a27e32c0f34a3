/*
 * Holds the created account's identity fields, its referral code, an active flag and a message.
 */
package com.galvitec.app.models

data class RegisterResponseData(
    val user_id: Int,
    val email: String,
    val first_name: String,
    val last_name: String,
    val username: String,
    val referral_code: String,
    val is_active: Int,
    val message: String
)
