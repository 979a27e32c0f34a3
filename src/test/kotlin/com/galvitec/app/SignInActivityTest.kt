/*
 * Drives the sign-in screen under Robolectric against the mock backend. Each test sets the
 * login.php answer and fills the form through the login helper. It then waits either for the
 * activity to finish or for the login button to be enabled again. Last, it checks the next started
 * intent, the stored CinemaxPrefs entries and the latest snackbar text.
 */
package com.galvitec.app

import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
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
class SignInActivityTest {
    /**
     * The rule gives each test its own MockWebServer, so each login.php answer set here applies
     * only within this test.
     */
    @get:Rule val backend = TestBackend()

    @Before fun freshSnackbars() = resetSnackbarManager()

    /**
     * Builds a successful login body for user 5. With active 1 the tests expect
     * DashboardActivatedActivity; with 0 they expect DashboardActivity.
     */
    private fun user(active: Int) =
        """{"success":true,"data":{"user":{"id":5,"email":"ann@example.com","first_name":"Ann","last_name":"Lee","username":"annlee","is_active":$active}}}"""

    /**
     * Sets both fields and both check boxes on every call, then clicks. Terms therefore goes back
     * to checked and remember to unchecked unless passed, so no earlier call's choice carries
     * over.
     */
    private fun SignInActivity.login(email: String, password: String, terms: Boolean = true, remember: Boolean = false) {
        view<EditText>(R.id.etEmail).setText(email)
        view<EditText>(R.id.etPassword).setText(password)
        view<CheckBox>(R.id.cbAgreeTerms).isChecked = terms
        view<CheckBox>(R.id.cbRemember).isChecked = remember
        view<Button>(R.id.btnLogin).performClick()
    }

    /** Waits for the login answer: the button comes back enabled. */
    private fun SignInActivity.answered() = waitFor { view<Button>(R.id.btnLogin).isEnabled }

    @Test
    fun activeUserSignsInToTheActivatedDashboard() {
        backend.json("login.php", user(active = 1))
        val signIn = launch<SignInActivity>()
        // Both values are padded with spaces; the recorded request body checked below holds them
        // trimmed.
        signIn.login(" ann@example.com ", " secret1 ")
        // The answer arrives on a network thread, so waitFor polls in real time while moving the
        // simulated clock until the screen finishes.
        waitFor { signIn.isFinishing }

        assertEquals(DashboardActivatedActivity::class.java.name, nextStarted(signIn)!!.component!!.className)
        assertEquals("""{"email":"ann@example.com","password":"secret1"}""", backend.requestsTo("login.php").single().body.readUtf8())
        // The stored user_id is the 5 from the answer's user object.
        assertEquals(5, prefs().getInt("user_id", 0))
        assertTrue(prefs().getBoolean("is_active", false))
        assertEquals("Login successful! Welcome back.", signIn.latestSnackbar())
    }

    @Test
    fun rememberMePrefillsTheEmailNextTimeAndInactiveUsersGoToTheDashboard() {
        backend.json("login.php", user(active = 0))
        val first = launch<SignInActivity>()
        first.login("typed@example.com", "secret1", remember = true)
        waitFor { first.isFinishing }
        assertEquals(DashboardActivity::class.java.name, nextStarted(first)!!.component!!.className)

        // A second launch reads the prefs written by the first: with remember checked, the typed
        // email and the checked box come back.
        val second = launch<SignInActivity>()
        assertEquals("typed@example.com", second.view<EditText>(R.id.etEmail).text.toString())
        assertTrue(second.view<CheckBox>(R.id.cbRemember).isChecked)
        // Signing in with remember unchecked is expected to remove the stored email, so a third
        // launch shows an empty field.
        second.login("typed@example.com", "secret1", remember = false)
        waitFor { second.isFinishing }

        assertEquals("", launch<SignInActivity>().view<EditText>(R.id.etEmail).text.toString())
        assertFalse(prefs().contains("email"))
    }

    @Test
    fun checksAndEveryAnswerOtherThanSuccessKeepTheUserHere() {
        val signIn = launch<SignInActivity>()
        // With terms unchecked, only the terms snackbar appears and the email field gets no error,
        // so the terms check runs before the field checks.
        signIn.login("", "", terms = false)
        assertEquals("You must agree to the Terms & Privacy Policy to continue.", signIn.latestSnackbar())
        assertNull(signIn.view<EditText>(R.id.etEmail).error)
        // A single space counts as an empty email, and two spaces as an empty password.
        signIn.login(" ", "secret1")
        assertEquals("Email required", signIn.view<EditText>(R.id.etEmail).error)
        signIn.login("ann@example.com", "  ")
        assertEquals("Password required", signIn.view<EditText>(R.id.etPassword).error)
        // None of the rejected attempts reached the server.
        assertEquals(0, backend.requests.size)
        signIn.view<android.view.View>(R.id.tvTogglePassword).performClick()
        // The toggle switches the password field to visible text.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, signIn.view<EditText>(R.id.etPassword).inputType)

        // A 200 answer with success false shows the server's error text unchanged.
        backend.json("login.php", """{"success":false,"error":"Account suspended"}""")
        signIn.login("ann@example.com", "secret1")
        signIn.answered()
        assertEquals("Account suspended", signIn.latestSnackbar())

        // Stored remember and email values must survive a 500 answer, which only shows a generic
        // message.
        prefs().edit().putBoolean("remember", true).putString("email", "ann@example.com").apply()
        backend.json("login.php", """{"success":false,"error":"Server error"}""", 500)
        signIn.login("ann@example.com", "secret1")
        signIn.answered()
        assertEquals("Login failed. Please try again.", signIn.latestSnackbar())
        assertTrue(prefs().getBoolean("remember", false))

        // A dropped connection gives the connection message, and the button gets its label back
        // after the attempt.
        backend.answers["login.php"] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START) }
        signIn.login("ann@example.com", "secret1")
        signIn.answered()
        assertEquals("Connection failed. Please check your internet and try again.", signIn.latestSnackbar())
        assertEquals("Login to Cinemax", signIn.view<Button>(R.id.btnLogin).text.toString())

        // A 401 shows a fixed message, clears the password field and empties all prefs, including
        // the remember entries stored above.
        backend.json("login.php", """{"success":false,"error":"Invalid email or password"}""", 401)
        signIn.login("ann@example.com", "wrong12")
        signIn.answered()
        assertEquals("Invalid email or password. Please try again.", signIn.latestSnackbar())
        assertEquals("", signIn.view<EditText>(R.id.etPassword).text.toString())
        assertEquals(0, prefs().all.size)

        // A user_id is stored first so the assertion shows that a 404 also empties the prefs.
        prefs().edit().putInt("user_id", 5).apply()
        backend.json("login.php", """{"success":false,"error":"Account not found"}""", 404)
        signIn.login("nobody@example.com", "secret1")
        signIn.answered()
        assertEquals("Account not found. Please check your email or sign up.", signIn.latestSnackbar())
        assertEquals(0, prefs().all.size)
        // No failing answer finishes the screen or starts another one.
        assertFalse(signIn.isFinishing)
        assertNull(nextStarted(signIn))
    }
}
