/*
 * Sign-up payload, where referral_code defaults to an empty string if none is given.
 */
package com.galvitec.app.models

data class RegisterRequest(
    val email: String,
    val password: String,
    val first_name: String,
    val last_name: String,
    val username: String,
    val referral_code: String = ""
)
