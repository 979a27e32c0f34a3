/*
 * Holds the activation flag that checkActivation returns inside ApiResponse.
 */
package com.galvitec.app.models

data class ActivationStatusData(
    val is_active: Boolean
)
