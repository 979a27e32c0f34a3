/*
 * Result of a reward claim, carrying the new balance and points earned.
 */
package com.galvitec.app.models

data class RewardResponse(
    val success: Boolean = true,
    val new_balance: Int,
    val earned: Int
)
