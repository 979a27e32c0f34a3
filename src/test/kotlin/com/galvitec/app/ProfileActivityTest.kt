/*
 * Exercises the profile screen with a stubbed backend: after loading user 5 it checks saving
 * edited names, the collapsible change-password section with its local checks and a server
 * refusal, and account deletion behind a confirm dialog. The loaded helper stores the user id and
 * queues both the fetch answer and the update answer before launch, then waits for the username
 * field to fill, so every test starts from a filled form. Refusals show as snackbars and keep the
 * screen open; a successful save or delete finishes it.
 */
package com.galvitec.app

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    @get:Rule val backend = TestBackend()
    @Before fun freshSnackbars() = resetSnackbarManager()

    /**
     * Reads the Material snackbar's text view; null while no snackbar is shown.
     */
    private fun Activity.snackbar() = findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    private fun ProfileActivity.field(id: Int) = view<EditText>(id)
    private fun ProfileActivity.save() = view<Button>(R.id.btnSave).performClick()

    private fun loaded(): ProfileActivity {
        prefs().edit().putInt("user_id", 5).apply()
        val user = """{"id":5,"email":"ana@x.io","first_name":"ana","last_name":"Lee","username":"analee","is_active":1}"""
        backend.json("get_user.php", """{"success":true,"data":$user}""")
        // The update answer is the same user with the first name replaced, so the first name
        // stored in preferences after saving can be checked.
        backend.json("update_profile.php", """{"success":true,"data":${user.replace("\"ana\"", "\"Bea\"")}}""")
        val screen = launch<ProfileActivity>()
        // Waiting on the username field marks the fetch answer as applied to the form.
        waitFor { screen.field(R.id.etUsername).text.toString() == "analee" }
        return screen
    }

    @Test
    fun loadsTheProfileAndSavesEditedNames() {
        val screen = loaded()
        assertEquals(listOf("ana", "Lee", "ana@x.io"), listOf(R.id.etFirstName, R.id.etLastName, R.id.etEmail).map { screen.field(it).text.toString() })
        // The avatar shows the first name's initial in upper case: a lower-case first letter is
        // shown as A.
        assertEquals("A", screen.view<TextView>(R.id.tvAvatar).text.toString())

        // The spaces around the new first name are trimmed before sending; the expected body has
        // no email and no password fields.
        screen.field(R.id.etFirstName).setText(" Bea ")
        screen.save()
        waitFor { screen.isFinishing }
        val body = backend.requestsTo("update_profile.php").single().body.readUtf8()
        assertEquals("""{"user_id":5,"first_name":"Bea","last_name":"Lee","username":"analee"}""", body)
        // With the password section closed, saving sends no password-change request.
        assertTrue(backend.requestsTo("change_password.php").isEmpty())
        assertEquals("Bea", prefs().getString("first_name", null))
    }

    @Test
    fun passwordSectionChecksItsFieldsAndAWrongOldPasswordKeepsTheScreen() {
        val screen = loaded()
        // Tapping the header expands the fields and swaps the arrow to the expand-less icon.
        screen.view<View>(R.id.headerChangePassword).performClick()
        assertEquals(View.VISIBLE, screen.view<View>(R.id.passwordFieldsContainer).visibility)
        assertEquals(R.drawable.ic_expand_less, shadowOf(screen.view<ImageView>(R.id.ivExpandPassword).drawable).createdFromResId)

        // Each save stops at the first failing check, in order: current password present, new
        // password at least six characters, confirm matching; no update request is sent meanwhile.
        screen.save()
        assertEquals("Current password required", screen.field(R.id.etOldPassword).error)
        screen.field(R.id.etOldPassword).setText("wrongpass")
        screen.field(R.id.etNewPassword).setText("abc")
        screen.save()
        assertEquals("Password must be at least 6 characters", screen.field(R.id.etNewPassword).error)
        screen.field(R.id.etNewPassword).setText("newpass1")
        screen.field(R.id.etConfirmPassword).setText("newpass2")
        screen.save()
        assertEquals("Passwords do not match", screen.field(R.id.etConfirmPassword).error)
        assertTrue(backend.requestsTo("update_profile.php").isEmpty())

        backend.json("change_password.php", """{"success":false,"error":"Current password is incorrect"}""")
        screen.field(R.id.etConfirmPassword).setText("newpass1")
        // With every check passing, the change request carries the old and new passwords but not
        // the confirm field; its refusal shows the server's message, keeps the screen open and
        // leaves Save enabled.
        screen.save()
        waitFor { screen.snackbar() == "Current password is incorrect" }
        assertEquals("""{"user_id":5,"old_password":"wrongpass","new_password":"newpass1"}""",
            backend.requestsTo("change_password.php").single().body.readUtf8())
        assertFalse(screen.isFinishing)
        assertTrue(screen.view<Button>(R.id.btnSave).isEnabled)

        // A second tap collapses the fields and restores the expand-more icon.
        screen.view<View>(R.id.headerChangePassword).performClick()
        assertEquals(View.GONE, screen.view<View>(R.id.passwordFieldsContainer).visibility)
        assertEquals(R.drawable.ic_expand_more, shadowOf(screen.view<ImageView>(R.id.ivExpandPassword).drawable).createdFromResId)
    }

    @Test
    fun deleteAsksFirstKeepsTheAccountOnFailureThenSignsOut() {
        val screen = loaded()
        val delete = screen.view<TextView>(R.id.btnDeleteAccount)
        // Each call opens the confirm dialog afresh and presses one of its buttons.
        val confirm = { button: Int -> delete.performClick(); ShadowDialog.getLatestDialog().findViewById<Button>(button).performClick() }

        confirm(R.id.btnCancel)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The looper is advanced before checking, so a delete request posted after Cancel would
        // have time to be recorded.
        advance(100)
        assertTrue(backend.requestsTo("delete_user.php").isEmpty())

        backend.json("delete_user.php", """{"success":false,"error":"Could not delete"}""")
        confirm(R.id.btnDelete)
        waitFor { screen.snackbar() == "Could not delete" }
        assertTrue(delete.isEnabled)
        assertEquals("Delete Account", delete.text.toString())
        // A failed delete keeps the stored user id and restores the button's label and enabled
        // state.
        assertEquals(5, prefs().getInt("user_id", 0))

        backend.json("delete_user.php", """{"success":true,"data":{"message":"Account deleted"}}""")
        confirm(R.id.btnDelete)
        waitFor { screen.isFinishing }
        // last() is used because the earlier refused delete is also recorded.
        assertEquals("""{"user_id":5}""", backend.requestsTo("delete_user.php").last().body.readUtf8())
        assertEquals(SignInActivity::class.java.name, nextStarted(screen)!!.component!!.className)
        // A successful delete clears every stored preference and opens sign-in.
        assertEquals(0, prefs().all.size)
        assertEquals("Account permanently deleted", ShadowToast.getTextOfLatestToast())
    }
}
