/*
 * JSON body for changePassword, carrying the user id with the old and new passwords.
 */
package com.galvitec.app.models

data class ChangePasswordRequest(
    val user_id: Int,
    val old_password: String,
    val new_password: String
)
