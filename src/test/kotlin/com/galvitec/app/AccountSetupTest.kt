/*
 * Robolectric tests of the two-step sign-up. AccountSetupActivity checks email, password and terms
 * and stores the email; ProfileSetupActivity then takes names, username and referral code, posts
 * register.php and moves to the dashboard. Each test sets backend replies per endpoint, then
 * inspects the request bodies the app sent, the shared preferences and the next started intent.
 * Snackbar state is reset before each test so a leftover snackbar cannot keep the next one from
 * showing.
 */
package com.galvitec.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSetupTest {
    @get:Rule val backend = TestBackend()

    /**
     * Discards the process-wide snackbar manager, whose current snackbar would otherwise stay
     * current across tests.
     */
    @Before fun freshSnackbars() = resetSnackbarManager()

    /**
     * Fills every field and presses continue in one go; the defaults make the confirmation match
     * and tick the terms, so each call varies only what its case needs.
     */
    private fun AccountSetupActivity.fill(email: String, password: String, confirm: String = password, terms: Boolean = true) {
        view<EditText>(R.id.etEmail).setText(email)
        view<EditText>(R.id.etPassword).setText(password)
        view<EditText>(R.id.etConfirmPassword).setText(confirm)
        view<CheckBox>(R.id.cbAgreeTerms).isChecked = terms
        view<Button>(R.id.btnContinue).performClick()
    }

    /**
     * The referral field is always set, blank by default, so a value from an earlier fill is
     * cleared.
     */
    private fun ProfileSetupActivity.fill(first: String, last: String, username: String, referral: String = "") {
        view<EditText>(R.id.etFirstName).setText(first)
        view<EditText>(R.id.etLastName).setText(last)
        view<EditText>(R.id.etUsername).setText(username)
        view<EditText>(R.id.etReferralCode).setText(referral)
        view<Button>(R.id.btnCreateAccount).performClick()
    }

    @Test
    fun newUserSignsUpInTwoStepsAndReachesTheDashboard() {
        // The reply reports an inactive account (is_active 0) and a referral code, which the test
        // later expects to be shown and copyable.
        backend.json("register.php", """{"success":true,"data":{"user_id":9,"email":"ann@example.com","first_name":"Ann",
            "last_name":"Lee","username":"annlee","referral_code":"ANN123","is_active":0,"message":"Account created"}}""")
        val signIn = launch<SignInActivity>()
        signIn.view<TextView>(R.id.tvSignUp).performClick()
        val setup = launch<AccountSetupActivity>(nextStarted(signIn)!!)
        // The leading space checks that the email is trimmed before it is stored as temp_email.
        setup.fill(" ann@example.com", "secret12!")
        assertEquals("ann@example.com", prefs().getString("temp_email", null))
        // Only the email is kept in preferences; the password is checked later, in the register
        // request body.
        assertFalse(prefs().contains("temp_password"))

        val profile = launch<ProfileSetupActivity>(nextStarted(setup)!!)
        // The padded referral code checks that it is trimmed before sending.
        profile.fill("ann", "Lee", "annlee", referral = " FRIEND1 ")
        // The preview keeps the name's typed case, while the avatar letter below is upper-cased.
        assertEquals("ann Lee", profile.view<TextView>(R.id.tvPreviewName).text.toString())
        assertEquals("A", profile.view<TextView>(R.id.tvAvatar).text.toString())
        assertEquals("@annlee", profile.view<TextView>(R.id.tvPreviewUsername).text.toString())
        // Waiting for the referral code to appear confirms the reply was handled; the screen is
        // still open at that point, so the move to the dashboard comes later.
        waitFor { profile.view<TextView>(R.id.tvYourReferralCode).visibility == View.VISIBLE }
        assertFalse(profile.isFinishing)
        assertEquals("Account created! Pending activation.", profile.latestSnackbar())
        // This second wait covers the delay, after which the activity finishes itself.
        waitFor { profile.isFinishing }

        assertEquals(DashboardActivity::class.java.name, nextStarted(profile)!!.component!!.className)
        val sent = backend.requestsTo("register.php").single().body.readUtf8()
        // The body must hold the email and password from step one and the referral code without
        // padding; the body itself is the failure message, so a mismatch shows what was sent.
        assertTrue(sent, sent.contains(""""email":"ann@example.com","password":"secret12!"""") && sent.contains(""""referral_code":"FRIEND1""""))
        // user_id comes from the reply's data, and temp_email is removed once registration
        // succeeds.
        assertEquals(9, prefs().getInt("user_id", 0))
        assertFalse(prefs().contains("temp_email"))
        val code = profile.view<TextView>(R.id.tvYourReferralCode)
        assertTrue(code.text.contains("ANN123"))
        // Tapping the code copies only the code text to the clipboard, not the whole label.
        code.performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("ANN123", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun accountChecksStopAtTheFirstProblemAndTheRulesFollowThePassword() {
        // Launched directly with no backend reply set, since every case here must fail before any
        // request.
        val setup = launch<AccountSetupActivity>()
        // Terms come first: with every field empty, the only complaint is the terms snackbar.
        setup.fill("", "", terms = false)
        assertEquals("You must agree to the Terms & Privacy Policy to continue.", setup.latestSnackbar())
        // "ann@" has no domain, so it fails the email check.
        setup.fill("ann@", "secret12!")
        assertEquals("Valid email required", setup.view<EditText>(R.id.etEmail).error)
        // Seven characters are one short of the minimum of eight.
        setup.fill("ann@example.com", "abc1234")
        assertEquals("Password must be at least 8 characters", setup.view<EditText>(R.id.etPassword).error)
        setup.fill("ann@example.com", "secret12!", "secret12?")
        assertEquals("Passwords do not match", setup.view<EditText>(R.id.etConfirmPassword).error)
        // No case started a new screen and none saved the email.
        assertNull(nextStarted(setup))
        assertFalse(prefs().contains("temp_email"))

        // Each eye toggle switches its own field to visible-password input.
        for ((toggle, field) in listOf(R.id.tvTogglePassword to R.id.etPassword, R.id.tvToggleConfirmPassword to R.id.etConfirmPassword)) {
            setup.view<TextView>(toggle).performClick()
            assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, setup.view<EditText>(field).inputType)
        }

        val rules = listOf(R.id.reqLength, R.id.reqLetterNumber, R.id.reqSpecial).map { setup.view<TextView>(it) }
        // The rules update as the text changes: "abcdefgh" meets only the length rule, while
        // "ab1!" has a letter, a number and a special character but only four characters.
        setup.view<EditText>(R.id.etPassword).setText("abcdefgh")
        assertEquals(listOf(true, false, false), rules.map { it.text.startsWith("✓") })
        setup.view<EditText>(R.id.etPassword).setText("ab1!")
        assertEquals(listOf(false, true, true), rules.map { it.text.startsWith("✓") })
    }

    @Test
    fun profileChecksAnExpiredSessionAndARefusedRegistration() {
        // No temp_email is stored, so once the field checks pass the screen reports an expired
        // session.
        val profile = launch<ProfileSetupActivity>()
        profile.fill("Ann", "", "annlee")
        // The empty last name gets an error, and the valid username has none.
        assertEquals("Last name required", profile.view<EditText>(R.id.etLastName).error)
        assertNull(profile.view<EditText>(R.id.etUsername).error)
        profile.fill("Ann", "Lee", "annlee")
        assertEquals("Session expired. Please start over.", profile.latestSnackbar())
        // An expired session sends the user back to account setup and closes this screen.
        assertEquals(AccountSetupActivity::class.java.name, nextStarted(profile)!!.component!!.className)
        assertTrue(profile.isFinishing)

        prefs().edit().putString("temp_email", "ann@example.com").apply()
        // A refused registration: success is false, with an error text that should reach the user.
        backend.json("register.php", """{"success":false,"error":"Username already taken"}""")
        // This time the email is in preferences and the password arrives as the temp_password
        // extra.
        val retry = launch<ProfileSetupActivity>(Intent(app, ProfileSetupActivity::class.java).putExtra("temp_password", "secret12!"))
        retry.fill("Ann", "Lee", "annlee")
        // The button is enabled again once the reply is handled, which marks when to check.
        waitFor { retry.view<Button>(R.id.btnCreateAccount).isEnabled }
        assertEquals("Username already taken", retry.latestSnackbar())
        assertNull(nextStarted(retry))
        // After a refusal nothing is started, temp_email is kept, and exactly one request was
        // sent.
        assertEquals("ann@example.com", prefs().getString("temp_email", null))
        assertEquals(1, backend.requestsTo("register.php").size)
    }
}
