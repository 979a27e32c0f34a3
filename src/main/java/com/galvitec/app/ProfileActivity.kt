/*
 * Lets a signed-in user view and edit their profile, optionally change their password, and delete
 * their account, using RetrofitClient for server calls and SharedPreferences to cache the name
 * fields. onCreate binds the views, reads the stored user id, wires the listeners and starts
 * loadUserData. loadUserData fills the form from the server, or from the cached values when the
 * request fails. Save validates the fields and then calls updateProfile, or, while the password
 * section is open, updateProfileWithPassword, which sends the password request only after the
 * profile update succeeds. Each save or delete disables its button until a callback answers, and
 * every failure path re-enables it and shows a red snackbar.
 */
package com.galvitec.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.ChangePasswordRequest
import com.galvitec.app.models.DeleteUserRequest
import com.galvitec.app.models.UpdateProfileRequest
import com.galvitec.app.models.User
import com.google.android.material.snackbar.Snackbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileActivity : AppCompatActivity() {

    /**
     * Private preferences file shared with the rest of the app: it supplies user_id and the cached
     * name and email values, and deleteAccount clears it completely.
     */
    private val prefs by lazy { getSharedPreferences("CinemaxPrefs", MODE_PRIVATE) }

    private lateinit var etFirstName: EditText
    private lateinit var etLastName: EditText
    private lateinit var etUsername: EditText
    private lateinit var etEmail: EditText
    private lateinit var btnSave: Button
    private lateinit var btnBack: ImageView
    private lateinit var tvAvatar: TextView
    private lateinit var btnDeleteAccount: TextView

    private lateinit var headerChangePassword: LinearLayout
    private lateinit var passwordFieldsContainer: LinearLayout
    private lateinit var ivExpandPassword: ImageView
    private lateinit var etOldPassword: EditText
    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText

    /**
     * Zero means no id was stored, because getInt falls back to 0; loadUserData closes the screen
     * in that case. Every request built here sends this id.
     */
    private var userId: Int = 0
    /**
     * Tracks whether passwordFieldsContainer is shown, and also decides whether Save runs the
     * password checks and the second request. Collapsing the section hides the password fields but
     * keeps their text; a collapsed save ignores it.
     */
    private var isPasswordSectionExpanded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        etFirstName = findViewById<EditText>(R.id.etFirstName)
        etLastName = findViewById<EditText>(R.id.etLastName)
        etUsername = findViewById<EditText>(R.id.etUsername)
        etEmail = findViewById<EditText>(R.id.etEmail)
        btnSave = findViewById<Button>(R.id.btnSave)
        btnBack = findViewById<ImageView>(R.id.btnBack)
        tvAvatar = findViewById<TextView>(R.id.tvAvatar)
        btnDeleteAccount = findViewById<TextView>(R.id.btnDeleteAccount)

        headerChangePassword = findViewById<LinearLayout>(R.id.headerChangePassword)
        passwordFieldsContainer = findViewById<LinearLayout>(R.id.passwordFieldsContainer)
        ivExpandPassword = findViewById<ImageView>(R.id.ivExpandPassword)
        etOldPassword = findViewById<EditText>(R.id.etOldPassword)
        etNewPassword = findViewById<EditText>(R.id.etNewPassword)
        etConfirmPassword = findViewById<EditText>(R.id.etConfirmPassword)

        // Read before loadUserData and before any listener can fire, since every request depends
        // on it.
        userId = prefs.getInt("user_id", 0)

        btnBack.setOnClickListener {
            finish()
        }

        // Flips visibility and arrow icon together, then the flag, so the flag always matches what
        // the user sees after each tap.
        headerChangePassword.setOnClickListener {
            if (isPasswordSectionExpanded) {
                passwordFieldsContainer.visibility = View.GONE
                ivExpandPassword.setImageResource(R.drawable.ic_expand_more)
            } else {
                passwordFieldsContainer.visibility = View.VISIBLE
                ivExpandPassword.setImageResource(R.drawable.ic_expand_less)
            }
            isPasswordSectionExpanded = !isPasswordSectionExpanded
        }

        btnDeleteAccount.setOnClickListener {
            showDeleteConfirmationDialog()
        }

        // If no id is stored, this finishes the activity, but onCreate still goes on to attach the
        // save listener below.
        loadUserData()

        btnSave.setOnClickListener {
            // Every value is trimmed, so a field holding only spaces counts as empty. Passwords
            // are trimmed too, so " abc12 " is sent and measured as "abc12".
            val firstName = etFirstName.text.toString().trim()
            val lastName = etLastName.text.toString().trim()
            val username = etUsername.text.toString().trim()
            val oldPass = etOldPassword.text.toString().trim()
            val newPass = etNewPassword.text.toString().trim()
            val confirmPass = etConfirmPassword.text.toString().trim()

            // Checks run in a fixed order and the first failure sets an error on its field and
            // returns, so at most one field error is added per tap.
            if (firstName.isEmpty()) {
                etFirstName.error = "First name required"
                return@setOnClickListener
            }
            if (lastName.isEmpty()) {
                etLastName.error = "Last name required"
                return@setOnClickListener
            }
            if (username.isEmpty()) {
                etUsername.error = "Username required"
                return@setOnClickListener
            }

            // Password rules apply only while the section is open. Example: new password "abc12"
            // has 5 characters, fails the length check, and no request is sent.
            if (isPasswordSectionExpanded) {
                if (oldPass.isEmpty()) {
                    etOldPassword.error = "Current password required"
                    return@setOnClickListener
                }
                if (newPass.isEmpty()) {
                    etNewPassword.error = "New password required"
                    return@setOnClickListener
                }
                if (newPass.length < 6) {
                    etNewPassword.error = "Password must be at least 6 characters"
                    return@setOnClickListener
                }
                // Compared after trimming both values, so "secret1 " and "secret1" count as
                // matching.
                if (newPass != confirmPass) {
                    etConfirmPassword.error = "Passwords do not match"
                    return@setOnClickListener
                }

                updateProfileWithPassword(firstName, lastName, username, oldPass, newPass)
            } else {
                updateProfile(firstName, lastName, username)
            }
        }
    }

    /**
     * The early return prevents a getUser call with id 0. The callbacks run on the main thread, so
     * they can write to the views directly.
     */
    private fun loadUserData() {
        if (userId == 0) {
            Toast.makeText(this, "User not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        RetrofitClient.getInstance().getUser(userId).enqueue(object :
            Callback<ApiResponse<User>> {
            override fun onResponse(
                call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>
            ) {
                // Needs both an HTTP 2xx status and success == true in the body. If data is null,
                // nothing is filled and the fields keep whatever they held before.
                if (response.isSuccessful && response.body()?.success == true) {
                    val user = response.body()?.data
                    user?.let {
                        etFirstName.setText(it.first_name)
                        etLastName.setText(it.last_name)
                        etUsername.setText(it.username)
                        etEmail.setText(it.email)
                        updateAvatar(it.first_name)

                        // Refreshes the cache with the server's name values so the fallback paths
                        // below have current data; email is shown but not cached here.
                        prefs.edit().putString("first_name", it.first_name)
                            .putString("last_name", it.last_name).putString("username", it.username)
                            .apply()
                    }
                } else {
                    // Fallback for a non-success reply. The "" default and the ?: "" make every
                    // value non-null, so a missing key leaves a blank field and the avatar shows
                    // "?".
                    val firstName = prefs.getString("first_name", "") ?: ""
                    val lastName = prefs.getString("last_name", "") ?: ""
                    val username = prefs.getString("username", "") ?: ""
                    val email = prefs.getString("email", "") ?: ""

                    etFirstName.setText(firstName)
                    etLastName.setText(lastName)
                    etUsername.setText(username)
                    etEmail.setText(email)
                    updateAvatar(firstName)
                }
            }

            // Network or parsing failure uses the same cached-value fallback as a non-success
            // reply.
            override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                val firstName = prefs.getString("first_name", "") ?: ""
                val lastName = prefs.getString("last_name", "") ?: ""
                val username = prefs.getString("username", "") ?: ""
                val email = prefs.getString("email", "") ?: ""

                etFirstName.setText(firstName)
                etLastName.setText(lastName)
                etUsername.setText(username)
                etEmail.setText(email)
                updateAvatar(firstName)
            }
        })
    }

    private fun updateAvatar(firstName: String) {
        // Takes only the first character, uppercased: "anna" gives "A". An empty name gives "?".
        val avatarText = if (firstName.isNotEmpty()) firstName[0].toString().uppercase() else "?"
        tvAvatar.text = avatarText
    }

    /**
     * Disabling Save stops a second tap from sending a duplicate request; both callbacks restore
     * the button before doing anything else.
     */
    private fun updateProfile(firstName: String, lastName: String, username: String) {
        btnSave.isEnabled = false
        btnSave.text = "Saving..."

        // Sends only the id and the three names; the email field is displayed but never sent.
        val request = UpdateProfileRequest(userId, firstName, lastName, username)

        RetrofitClient.getInstance().updateProfile(request)
            .enqueue(object : Callback<ApiResponse<User>> {
                override fun onResponse(
                    call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>
                ) {
                    btnSave.isEnabled = true
                    btnSave.text = "Save Changes"

                    // A success reply with null data re-enables Save but neither closes the screen
                    // nor shows a message.
                    if (response.isSuccessful && response.body()?.success == true) {
                        response.body()?.data?.let { updatedUser ->
                            prefs.edit().putString("first_name", updatedUser.first_name)
                                .putString("last_name", updatedUser.last_name)
                                .putString("username", updatedUser.username).apply()

                            updateAvatar(updatedUser.first_name)
                            // A toast, as this screen closes at once
                            Toast.makeText(this@ProfileActivity, "Profile updated successfully!", Toast.LENGTH_SHORT).show()
                            finish()
                        }
                    } else {
                        // Retrofit leaves body() null for non-2xx replies, so those always show
                        // the default text; the server's own error text is shown only for a 2xx
                        // reply whose success flag is false.
                        val error = response.body()?.error ?: "Update failed"
                        showSnackbar(error, isSuccess = false)
                    }
                }

                override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                    btnSave.isEnabled = true
                    btnSave.text = "Save Changes"
                    showSnackbar("Connection failed. Please try again.", isSuccess = false)
                }
            })
    }

    /**
     * Runs two requests in sequence: the password change starts only after the profile update
     * succeeds. If the password step then fails, the profile changes are already saved and cached,
     * and the screen stays open with an error.
     */
    private fun updateProfileWithPassword(
        firstName: String, lastName: String, username: String, oldPassword: String, newPassword: String
    ) {
        btnSave.isEnabled = false
        btnSave.text = "Saving..."

        val profileRequest = UpdateProfileRequest(userId, firstName, lastName, username)

        RetrofitClient.getInstance().updateProfile(profileRequest)
            .enqueue(object : Callback<ApiResponse<User>> {
                override fun onResponse(
                    call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>
                ) {
                    // Save stays disabled here and is re-enabled only by the password callbacks,
                    // so the button stays blocked across both requests.
                    if (response.isSuccessful && response.body()?.success == true) {
                        response.body()?.data?.let { updatedUser ->
                            prefs.edit().putString("first_name", updatedUser.first_name)
                                .putString("last_name", updatedUser.last_name)
                                .putString("username", updatedUser.username).apply()
                            updateAvatar(updatedUser.first_name)
                        }

                        // Started whenever the profile reply is a success, even if it carried no
                        // user data.
                        val passRequest = ChangePasswordRequest(userId, oldPassword, newPassword)
                        RetrofitClient.getInstance().changePassword(passRequest)
                            .enqueue(object : Callback<ApiResponse<Any>> {
                                override fun onResponse(
                                    call: Call<ApiResponse<Any>>, passResponse: Response<ApiResponse<Any>>
                                ) {
                                    btnSave.isEnabled = true
                                    btnSave.text = "Save Changes"

                                    if (passResponse.isSuccessful && passResponse.body()?.success == true) {
                                        Toast.makeText(this@ProfileActivity, "Profile and password updated!", Toast.LENGTH_SHORT).show()
                                        finish()
                                    } else {
                                        val error = passResponse.body()?.error ?: "Password change failed"
                                        showSnackbar(error, isSuccess = false)
                                    }
                                }

                                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                                    btnSave.isEnabled = true
                                    btnSave.text = "Save Changes"
                                    showSnackbar("Connection failed while updating password", isSuccess = false)
                                }
                            })
                    } else {
                        // Profile step failed, so no password request is made and the button is
                        // restored here.
                        btnSave.isEnabled = true
                        btnSave.text = "Save Changes"
                        val error = response.body()?.error ?: "Profile update failed"
                        showSnackbar(error, isSuccess = false)
                    }
                }

                override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                    btnSave.isEnabled = true
                    btnSave.text = "Save Changes"
                    showSnackbar("Connection failed. Please try again.", isSuccess = false)
                }
            })
    }

    private fun showDeleteConfirmationDialog() {
        // Inflated with a null parent because the dialog supplies its own container.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_delete_account, null)
        val btnCancel = dialogView.findViewById<Button>(R.id.btnCancel)
        val btnDelete = dialogView.findViewById<Button>(R.id.btnDelete)

        val dialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(true).create()
        // A transparent window background leaves the inflated layout's own background as the only
        // visible frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        btnCancel.setOnClickListener { dialog.dismiss() }
        // Dismisses first so the dialog is gone before the request starts; Cancel, Back and an
        // outside tap all close without deleting, because setCancelable(true).
        btnDelete.setOnClickListener { dialog.dismiss(); deleteAccount() }
        dialog.show()
    }

    private fun deleteAccount() {
        // Disabled while the request runs; only the failure paths re-enable it, because success
        // leaves this screen.
        btnDeleteAccount.isEnabled = false
        btnDeleteAccount.text = "Deleting..."
        val request = DeleteUserRequest(userId)
        RetrofitClient.getInstance().deleteUser(request).enqueue(object : Callback<ApiResponse<Any>> {
            override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    // Clears user_id along with everything else, so any later read of the id gets
                    // 0.
                    prefs.edit().clear().apply()
                    Toast.makeText(this@ProfileActivity, "Account permanently deleted", Toast.LENGTH_LONG).show()
                    val intent = Intent(this@ProfileActivity, SignInActivity::class.java)
                    startActivity(intent)
                    // SignInActivity is started first; finishAffinity then closes this activity
                    // and the ones below it in the task, so Back cannot return to a screen of the
                    // deleted account.
                    finishAffinity()
                } else {
                    btnDeleteAccount.isEnabled = true
                    btnDeleteAccount.text = "Delete Account"
                    showSnackbar(response.body()?.error ?: "Deletion failed", isSuccess = false)
                }
            }
            override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                btnDeleteAccount.isEnabled = true
                btnDeleteAccount.text = "Delete Account"
                showSnackbar("Connection failed. Please try again.", isSuccess = false)
            }
        })
    }

    /**
     * ЕДИНЫЙ СТАНДАРТ ЦВЕТОВ:
     * Успех: Зелёный (holo_green_dark)
     * Ошибка: Красный (holo_red_dark)
     * Текст: Белый
     */
    fun showSnackbar(message: String, isSuccess: Boolean) {
        // Attached to the activity's content root, which always exists after setContentView.
        val snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)

        // Every call in this class passes false, so only the red branch runs here.
        if (isSuccess) {
            snackbar.setBackgroundTint(ContextCompat.getColor(this, android.R.color.holo_green_dark))
        } else {
            snackbar.setBackgroundTint(ContextCompat.getColor(this, android.R.color.holo_red_dark))
        }
        // Всегда белый текст
        snackbar.setTextColor(ContextCompat.getColor(this, android.R.color.white))

        snackbar.show()
    }
}
