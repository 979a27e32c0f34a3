/*
 * Generic reply wrapper; data and error stay null when the JSON leaves them out.
 */
package com.galvitec.app.models

data class ApiResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val error: String? = null
)
