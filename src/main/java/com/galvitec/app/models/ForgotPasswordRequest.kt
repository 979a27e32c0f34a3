/*
 * Request body for the forgot-password call, holding only the account email.
 */
package com.galvitec.app.models

data class ForgotPasswordRequest(
    val email: String
)
