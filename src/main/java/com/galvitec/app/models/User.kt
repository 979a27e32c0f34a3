/*
 * User account record, with an optional referral code and a premium flag that defaults to 0.
 */
package com.galvitec.app.models

data class User(
    val id: Int,
    val email: String,
    val first_name: String,
    val last_name: String,
    val username: String,
    val referral_code: String? = null,
    val is_active: Int,
    val is_premium: Int = 0
)
