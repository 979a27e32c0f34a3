/*
 * Carries a user's referral code with their referral count and total earned.
 */
package com.galvitec.app.models

data class ReferralStats(
    val referral_code: String,
    val total_referrals: Int,
    val total_earned: Int
)
