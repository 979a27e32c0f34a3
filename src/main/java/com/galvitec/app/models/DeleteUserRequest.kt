/*
 * JSON body for deleteUser, which Gson writes as a single user_id field.
 */
package com.galvitec.app.models

data class DeleteUserRequest(
    val user_id: Int
)
