package com.galvitec.app.models

// User data model for login response
data class LoginResponseData(
    val user: User
)
