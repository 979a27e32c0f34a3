/*
 * Email and password pair for a login request.
 */
package com.galvitec.app.models

data class LoginRequest(
    val email: String,
    val password: String
)
