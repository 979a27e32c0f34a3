/*
 * Pairs an email address with a code to be verified.
 */
package com.galvitec.app.models

data class VerifyCodeRequest(
    val email: String,
    val code: String
)
