/*
 * Walks the forgot-password flow across three screens against a stubbed backend: an email is sent
 * to request a code, the code is verified, then a new password is set and the user lands on
 * sign-in. Each screen hands what it collected, the email and then the code, to the next through
 * its start intent, which the tests replay by launching the captured intent. Input checks run
 * before any request, and a refused request keeps the user on the same screen with its button
 * enabled again. Request bodies are compared as exact JSON strings, so field order and trimming
 * are part of what is checked.
 */
package com.galvitec.app

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PasswordResetTest {
    @get:Rule val backend = TestBackend()

    /**
     * Snackbar state is reset before each test so a snackbar left by an earlier test cannot be
     * read as this one's.
     */
    @Before fun freshSnackbars() = resetSnackbarManager()

    private val ok = """{"success":true,"data":{"message":"ok"}}"""

    /**
     * Confirm defaults to the same text, so only mismatch tests pass a second value.
     */
    private fun ResetPasswordActivity.reset(password: String, confirm: String = password) {
        view<EditText>(R.id.etNewPassword).setText(password)
        view<EditText>(R.id.etConfirmPassword).setText(confirm)
        view<Button>(R.id.btnReset).performClick()
    }

    private fun VerifyCodeActivity.verify(code: String) {
        view<EditText>(R.id.etCode).setText(code)
        view<Button>(R.id.btnVerify).performClick()
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCodeAndTheUserSignsInAgain() {
        // Every endpoint answers success for the full path through the three screens.
        listOf("forgot_password.php", "verify_code.php", "reset_password.php").forEach { backend.json(it, ok) }
        val signIn = launch<SignInActivity>()
        signIn.view<TextView>(R.id.tvForgotPassword).performClick()
        val forgot = launch<ForgotPasswordActivity>(nextStarted(signIn)!!)
        // The email has a trailing space; the request body checked below shows it sent trimmed.
        forgot.view<EditText>(R.id.etEmail).setText("ann@example.com ")
        forgot.view<Button>(R.id.btnSendResetLink).performClick()
        waitFor { forgot.isFinishing }

        val verify = launch<VerifyCodeActivity>(nextStarted(forgot)!!)
        // Spaces around the code are trimmed and the leading zero is kept, so the code travels as
        // a JSON string, not a number.
        verify.verify(" 012345 ")
        waitFor { verify.isFinishing }

        val reset = launch<ResetPasswordActivity>(nextStarted(verify)!!)
        reset.reset("newpass1")
        waitFor { reset.isFinishing }

        assertEquals(SignInActivity::class.java.name, nextStarted(reset)!!.component!!.className)
        assertEquals(app.getString(R.string.password_reset_success), ShadowToast.getTextOfLatestToast())
        // The exact bodies show the email carried forward to each later screen and the code
        // carried into the reset request, which adds the password.
        assertEquals("""{"email":"ann@example.com"}""", backend.requestsTo("forgot_password.php").single().body.readUtf8())
        assertEquals("""{"email":"ann@example.com","code":"012345"}""", backend.requestsTo("verify_code.php").single().body.readUtf8())
        assertEquals("""{"email":"ann@example.com","code":"012345","password":"newpass1"}""",
            backend.requestsTo("reset_password.php").single().body.readUtf8())
    }

    @Test
    fun wrongCodeStaysOnTheCodeScreenAndResendReportsItsOutcome() {
        backend.json("verify_code.php", """{"success":false,"error":"Invalid code"}""")
        val verify = launch<VerifyCodeActivity>(android.content.Intent(app, VerifyCodeActivity::class.java).putExtra("email", "ann@example.com"))
        // An empty code sets a field error and sends no request.
        verify.verify("")
        assertEquals(app.getString(R.string.enter_code), verify.view<EditText>(R.id.etCode).error)
        verify.verify("999999")
        // The button is enabled again once the answer is handled, which marks that the refusal
        // arrived; its label must return to Verify and no next screen may start.
        waitFor { verify.view<Button>(R.id.btnVerify).isEnabled }
        assertEquals(app.getString(R.string.invalid_code), verify.view<EditText>(R.id.etCode).error)
        assertEquals(app.getString(R.string.verify), verify.view<Button>(R.id.btnVerify).text.toString())
        assertNull(nextStarted(verify))

        val resend = verify.view<TextView>(R.id.tvResend)
        // Resend reuses forgot_password.php; the link is waited on until it is enabled again,
        // which marks the request as finished.
        backend.json("forgot_password.php", """{"success":true}""")
        resend.performClick()
        waitFor { resend.isEnabled }
        assertEquals(app.getString(R.string.code_resent), ShadowToast.getTextOfLatestToast())
        backend.json("forgot_password.php", """{"success":false,"error":"No account with this email"}""")
        resend.performClick()
        waitFor { resend.isEnabled }
        assertEquals(app.getString(R.string.resend_failed), ShadowToast.getTextOfLatestToast())
        // Both resends carry the same email, so exactly two recorded bodies contain it.
        assertEquals(2, backend.requestsTo("forgot_password.php").count { it.body.readUtf8().contains("ann@example.com") })
    }

    @Test
    fun emailAndNewPasswordRulesAndRefusalsKeepTheUserOnTheirScreen() {
        val forgot = launch<ForgotPasswordActivity>()
        val email = forgot.view<EditText>(R.id.etEmail)
        email.setText("ann.example.com")
        forgot.view<Button>(R.id.btnSendResetLink).performClick()
        // An address without @ fails the local email check, so no request is sent.
        assertEquals("Valid email required", email.error)
        backend.json("forgot_password.php", """{"success":false,"error":"No account with this email"}""")
        email.setText("nobody@example.com")
        forgot.view<Button>(R.id.btnSendResetLink).performClick()
        waitFor { forgot.view<Button>(R.id.btnSendResetLink).isEnabled }
        // The server's refusal message is shown word for word in the snackbar.
        assertEquals("No account with this email", forgot.latestSnackbar())
        assertNull(nextStarted(forgot))

        val reset = launch<ResetPasswordActivity>(android.content.Intent(app, ResetPasswordActivity::class.java)
            .putExtra("email", "ann@example.com").putExtra("code", "012345"))
        val password = reset.view<EditText>(R.id.etNewPassword)
        // Blanks count as no password; likewise " abc12 " trims to five characters and fails the
        // six-character minimum.
        reset.reset("  ")
        assertEquals(app.getString(R.string.enter_password), password.error)
        reset.reset(" abc12 ")
        assertEquals(app.getString(R.string.password_min_length), password.error)
        // The field error is cleared first, so the null check after the mismatch proves the
        // mismatch is flagged on the confirm field only.
        password.error = null
        reset.reset("abc123", "abc124")
        assertEquals(app.getString(R.string.password_mismatch), reset.view<EditText>(R.id.etConfirmPassword).error)
        assertNull(password.error)
        // None of the failed local checks reached the server.
        assertEquals(0, backend.requestsTo("reset_password.php").size)

        backend.json("reset_password.php", """{"success":false,"error":"No valid reset code for this email; request a new one"}""")
        // " abc123 " trims to six characters and matches the default confirm, so it passes the
        // checks and is sent without the spaces.
        reset.reset(" abc123 ")
        waitFor { reset.view<Button>(R.id.btnReset).isEnabled }
        assertEquals("No valid reset code for this email; request a new one", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.requestsTo("reset_password.php").single().body.readUtf8().contains(""""password":"abc123""""))
        assertNull(nextStarted(reset))
    }
}
