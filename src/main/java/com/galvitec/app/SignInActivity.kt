/*
 * Runs the sign-in screen: it checks the terms box and both fields, sends the credentials through
 * the shared Retrofit client, and acts on the HTTP status of the reply. One SharedPreferences file
 * ties the steps together. onCreate reads the remembered email from it before any click, a
 * successful login writes the user's profile and remember choice into it, and a 401 or 404 reply
 * wipes it whole. The login button is disabled while a request is pending, and both callbacks turn
 * it back on first. All feedback goes through showSnackbar, in green or red.
 */
package com.galvitec.app

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.LoginRequest
import com.galvitec.app.models.LoginResponseData
import com.google.android.material.snackbar.Snackbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignInActivity : AppCompatActivity() {

    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var cbRemember: CheckBox
    private lateinit var tvForgotPassword: TextView
    private lateinit var tvSignUp: TextView
    private lateinit var tvTogglePassword: TextView
    private lateinit var cbAgreeTerms: CheckBox
    private lateinit var tvTermsLink: TextView

    /**
     * Holds which input type the password field has. It starts false, so the first tap on the
     * toggle switches to visible text.
     */
    private var isPasswordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        cbRemember = findViewById(R.id.cbRemember)
        tvForgotPassword = findViewById(R.id.tvForgotPassword)
        tvSignUp = findViewById(R.id.tvSignUp)
        tvTogglePassword = findViewById(R.id.tvTogglePassword)
        cbAgreeTerms = findViewById(R.id.cbAgreeTerms)
        tvTermsLink = findViewById(R.id.tvTermsLink)

        // The button is enabled whatever the terms box says; the click handler checks agreement
        // instead.
        btnLogin.isEnabled = true

        tvTermsLink.setOnClickListener {
            startActivity(Intent(this, LegalPolicyActivity::class.java))
        }

        tvTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                // The variation flags only work together with TYPE_CLASS_TEXT, so each branch ORs
                // it in.
                etPassword.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                tvTogglePassword.text = "👁‍🗨"
            } else {
                etPassword.inputType =
                    InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                tvTogglePassword.text = "👁"
            }
            // Puts the cursor back at the end after the input type changes, so typing carries on
            // after the last character.
            etPassword.setSelection(etPassword.text.length)
        }

        val prefs = getSharedPreferences("CinemaxPrefs", MODE_PRIVATE)
        val savedEmail = prefs.getString("email", "")
        val rememberChecked = prefs.getBoolean("remember", false)
        // Both keys must agree. A saved email with remember false, or remember true with an empty
        // email, leaves the field blank and the box unchecked.
        if (rememberChecked && !savedEmail.isNullOrEmpty()) {
            etEmail.setText(savedEmail)
            cbRemember.isChecked = true
        }

        btnLogin.setOnClickListener {
            // This check runs first, so an unchecked box blocks the request even when both fields
            // are filled.
            if (!cbAgreeTerms.isChecked) {
                showSnackbar("You must agree to the Terms & Privacy Policy to continue.", false)
                return@setOnClickListener
            }

            // Both values are trimmed, so input made only of spaces counts as empty.
            val email = etEmail.text.toString().trim()
            val password = etPassword.text.toString().trim()

            if (email.isEmpty()) {
                etEmail.error = "Email required"
                return@setOnClickListener
            }
            if (password.isEmpty()) {
                etPassword.error = "Password required"
                return@setOnClickListener
            }

            // Disabling the button before enqueue stops a second tap from sending a duplicate
            // request while the first is pending.
            btnLogin.isEnabled = false
            btnLogin.text = "Logging in..."

            val request = LoginRequest(email, password)

            // enqueue runs the call in the background, and on Android Retrofit delivers the
            // callbacks on the main thread, so they can touch views directly.
            RetrofitClient.getInstance().login(request)
                .enqueue(object : Callback<ApiResponse<LoginResponseData>> {
                    override fun onResponse(
                        call: Call<ApiResponse<LoginResponseData>>,
                        response: Response<ApiResponse<LoginResponseData>>,
                    ) {
                        btnLogin.isEnabled = true
                        btnLogin.text = "Login to Cinemax"

                        when {
                            // Only status 200 can log in. A 200 body whose success is not true
                            // shows the body's error text, or the fallback text when there is
                            // none.
                            response.code() == 200 -> {
                                if (response.body()?.success == true) {
                                    // When the body has no user, this block is skipped. Nothing is
                                    // stored, no message is shown and no screen opens; the user
                                    // stays here with the button enabled.
                                    response.body()?.data?.user?.let { user ->
                                        prefs.edit().apply {
                                            putInt("user_id", user.id)
                                            putString("email", user.email)
                                            putString("first_name", user.first_name)
                                            putString("last_name", user.last_name)
                                            putString("username", user.username)
                                            // Only the value 1 counts as active; 0 or any other
                                            // number stores false.
                                            putBoolean("is_active", user.is_active == 1)
                                            // is_premium is reset to false on every login.
                                            putBoolean("is_premium", false)
                                            if (cbRemember.isChecked) {
                                                // Put after the user's own email above, so the
                                                // address typed in the field wins. When remember is
                                                // off, remove() comes later in the same editor and
                                                // drops the email just written above.
                                                putString("email", email)
                                                putBoolean("remember", true)
                                            } else {
                                                remove("email")
                                                putBoolean("remember", false)
                                            }
                                            // Every change in this editor is applied together, and
                                            // apply() writes to disk in the background.
                                            apply()
                                        }

                                        showSnackbar("Login successful! Welcome back.", true)

                                        // Active accounts go to the activated dashboard, others to the regular one
                                        if (user.is_active == 1) {
                                            startActivity(Intent(this@SignInActivity, DashboardActivatedActivity::class.java))
                                        } else {
                                            startActivity(Intent(this@SignInActivity, DashboardActivity::class.java))
                                        }
                                        // Finishing removes the sign-in screen from the back
                                        // stack, so going back from the dashboard does not return
                                        // here.
                                        finish()
                                    }
                                } else {
                                    val errorMsg = response.body()?.error ?: "Login failed"
                                    showSnackbar(errorMsg, false)
                                }
                            }
                            response.code() == 401 -> {
                                // clear() drops every key in the file, including the remembered
                                // email, the remember flag and any stored profile fields.
                                prefs.edit().clear().apply()
                                showSnackbar("Invalid email or password. Please try again.", false)
                                // Only the password is cleared; the email stays so the user can
                                // retry.
                                etPassword.text?.clear()
                                etPassword.requestFocus()
                            }
                            response.code() == 404 -> {
                                prefs.edit().clear().apply()
                                showSnackbar("Account not found. Please check your email or sign up.", false)
                            }
                            else -> {
                                // Any other status, such as 400 or 500, gets the generic message
                                // and leaves the stored preferences unchanged.
                                showSnackbar("Login failed. Please try again.", false)
                            }
                        }
                    }

                    // Called when no HTTP response is handled, for example with no network or a
                    // body that cannot be parsed; preferences stay as they were.
                    override fun onFailure(call: Call<ApiResponse<LoginResponseData>>, t: Throwable) {
                        btnLogin.isEnabled = true
                        btnLogin.text = "Login to Cinemax"
                        showSnackbar("Connection failed. Please check your internet and try again.", false)
                    }
                })
        }


        tvForgotPassword.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordActivity::class.java))
        }

        tvSignUp.setOnClickListener {
            startActivity(Intent(this, AccountSetupActivity::class.java))
        }
    }

    private fun showSnackbar(message: String, isSuccess: Boolean) {
        // android.R.id.content is the activity's root content view, so the snackbar attaches there
        // whatever the layout's own ids are.
        val snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
        val bgColor = if (isSuccess) {
            ContextCompat.getColor(this, android.R.color.holo_green_dark)
        } else {
            ContextCompat.getColor(this, android.R.color.holo_red_dark)
        }
        snackbar.setBackgroundTint(bgColor)
        snackbar.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        snackbar.show()
    }
}
