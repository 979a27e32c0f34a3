/*
 * Sends an email and code together with the new password to reset it.
 */
package com.galvitec.app.models

data class ResetPasswordRequest(
    val email: String,
    val code: String,
    val password: String
)
