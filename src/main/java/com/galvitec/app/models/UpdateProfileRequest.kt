/*
 * Carries a user id along with new first, last and user names.
 */
package com.galvitec.app.models

data class UpdateProfileRequest(
    val user_id: Int,
    val first_name: String,
    val last_name: String,
    val username: String
)
