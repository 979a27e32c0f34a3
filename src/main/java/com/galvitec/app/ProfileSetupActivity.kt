/*
 * Collects the profile fields for a new account and shows a live preview card as the user types.
 * On Create Account it checks the fields and the carried-over credentials, then posts a
 * RegisterRequest through Retrofit without blocking. It uses the CinemaxPrefs preferences to read
 * temp_email and, on success, to save user_id and remove both temp keys. A successful call reveals
 * a copyable referral code and then, after a delay, opens DashboardActivity as the only remaining
 * screen. A failed call re-enables the button and reports the error in a snackbar.
 */
package com.galvitec.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.RegisterRequest
import com.galvitec.app.models.RegisterResponseData
import com.google.android.material.snackbar.Snackbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Last registration step. It sends the names and referral code entered here together with the
 * email stored earlier under temp_email and the password that AccountSetupActivity hands on in the
 * temp_password extra.
 */
class ProfileSetupActivity : AppCompatActivity() {

    /**
     * All views are bound once in onCreate. Reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var etFirstName: EditText
    private lateinit var etLastName: EditText
    private lateinit var etUsername: EditText
    private lateinit var etReferralCode: EditText
    private lateinit var btnCreateAccount: Button
    private lateinit var tvSignIn: TextView
    private lateinit var btnBack: ImageView
    private lateinit var tvAvatar: TextView
    private lateinit var tvPreviewName: TextView
    private lateinit var tvPreviewUsername: TextView
    private lateinit var tvPreviewBio: TextView
    private lateinit var tvYourReferralCode: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_setup)

        etFirstName = findViewById(R.id.etFirstName)
        etLastName = findViewById(R.id.etLastName)
        etUsername = findViewById(R.id.etUsername)
        etReferralCode = findViewById(R.id.etReferralCode)
        btnCreateAccount = findViewById(R.id.btnCreateAccount)
        tvSignIn = findViewById(R.id.tvSignIn)
        btnBack = findViewById(R.id.btnBack)
        tvAvatar = findViewById(R.id.tvAvatar)
        tvPreviewName = findViewById(R.id.tvPreviewName)
        tvPreviewUsername = findViewById(R.id.tvPreviewUsername)
        tvPreviewBio = findViewById(R.id.tvPreviewBio)
        tvYourReferralCode = findViewById(R.id.tvYourReferralCode)

        // Update preview as user types
        val nameWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { updatePreview() }
        }

        // One watcher instance is shared by the three fields. Each edit rebuilds the whole preview
        // from all of them, so it does not matter which field fired. The referral code field is
        // not watched.
        etFirstName.addTextChangedListener(nameWatcher)
        etLastName.addTextChangedListener(nameWatcher)
        etUsername.addTextChangedListener(nameWatcher)

        val prefs = getSharedPreferences("CinemaxPrefs", MODE_PRIVATE)

        // Create Account button — registers user with API
        btnCreateAccount.setOnClickListener {
            // The values are trimmed, so input made only of whitespace counts as empty.
            val firstName = etFirstName.text.toString().trim()
            val lastName = etLastName.text.toString().trim()
            val username = etUsername.text.toString().trim()
            val referralCode = etReferralCode.text.toString().trim()
            // A missing key or extra yields an empty string, which the check below treats as an
            // expired session.
            val email = prefs.getString("temp_email", "") ?: ""
            val password = intent.getStringExtra("temp_password") ?: ""

            // The checks run in order and stop at the first failure, so each tap flags at most one
            // field.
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
            // The credentials are checked only after the visible fields pass. When they are
            // missing, the flow goes back to AccountSetupActivity and finishes this screen so the
            // earlier step runs again.
            if (email.isEmpty() || password.isEmpty()) {
                showSnackbar("Session expired. Please start over.", false)
                val intent = Intent(this, AccountSetupActivity::class.java)
                startActivity(intent)
                finish()
                return@setOnClickListener
            }

            // Disable button and show loading
            btnCreateAccount.isEnabled = false
            // Disabling the button before enqueueing keeps a second tap from sending a second
            // registration while the call is in flight.
            btnCreateAccount.text = "Creating account..."

            val request = RegisterRequest(
                email = email,
                password = password,
                first_name = firstName,
                last_name = lastName,
                username = username,
                referral_code = referralCode
            )

            // On Android, Retrofit delivers these callbacks on the main thread, which is why they
            // can touch views directly.
            RetrofitClient.getInstance().register(request)
                .enqueue(object : Callback<ApiResponse<RegisterResponseData>> {
                    override fun onResponse(
                        call: Call<ApiResponse<RegisterResponseData>>,
                        response: Response<ApiResponse<RegisterResponseData>>
                    ) {
                        // The button is re-enabled on every response. The success path below
                        // disables it again.
                        btnCreateAccount.isEnabled = true
                        btnCreateAccount.text = "Create Account ✓"

                        // Success needs both an HTTP 2xx status and success == true in the body. A
                        // 2xx response with success false, or with no body, goes to the else
                        // branch.
                        if (response.isSuccessful && response.body()?.success == true) {
                            val data = response.body()?.data
                            // Save user ID
                            if (data != null) {
                                // user_id is stored only when data is present, but the temp keys
                                // below are removed in either case.
                                prefs.edit()
                                    .putInt("user_id", data.user_id)
                                    .apply()

                                // Show the user's referral code
                                tvYourReferralCode.text = "🎁 Your Referral Code: ${data.referral_code}\n(Tap to copy)"
                                tvYourReferralCode.visibility = View.VISIBLE
                                // Copies the code as plain text labelled "Referral Code" to the
                                // system clipboard.
                                tvYourReferralCode.setOnClickListener {
                                    val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                                    val clip = ClipData.newPlainText("Referral Code", data.referral_code)
                                    clipboard.setPrimaryClip(clip)
                                    showSnackbar("Referral code copied!", true)
                                }
                            }

                            // Clear temp session data
                            prefs.edit()
                                .remove("temp_email")
                                .remove("temp_password")
                                .apply()

                            showSnackbar("Account created! Pending activation.", true)
                            // Keeps the button disabled during the 3500 ms wait, so the account
                            // cannot be submitted again.
                            btnCreateAccount.isEnabled = false

                            // Navigate to dashboard once the message and the referral code have
                            // been on screen for a while
                            tvYourReferralCode.postDelayed({
                                val intent = Intent(this@ProfileSetupActivity, DashboardActivity::class.java)
                                startActivity(intent)
                                // finishAffinity closes this activity and those below it in the
                                // task, so Back from the dashboard does not reopen registration.
                                finishAffinity()
                            }, 3500)
                        } else {
                            // For a non-2xx response, Retrofit's body() is null, so the fallback
                            // text is shown. The server's error text appears only when a 2xx body
                            // reports failure.
                            val error = response.body()?.error ?: "Registration failed"
                            showSnackbar(error, false)
                        }
                    }

                    // Runs on network or conversion failure. Nothing is retried, and the user must
                    // tap again.
                    override fun onFailure(call: Call<ApiResponse<RegisterResponseData>>, t: Throwable) {
                        btnCreateAccount.isEnabled = true
                        btnCreateAccount.text = "Create Account ✓"
                        showSnackbar("Connection failed. Please try again.", false)
                    }
                })
        }

        tvSignIn.setOnClickListener {
            val intent = Intent(this, SignInActivity::class.java)
            startActivity(intent)
            finish()
        }

        // Only closes this screen. temp_email stays in the preferences.
        btnBack.setOnClickListener {
            finish()
        }
    }

    private fun updatePreview() {
        val fName = etFirstName.text.toString().trim()
        val lName = etLastName.text.toString().trim()
        val username = etUsername.text.toString().trim()

        // Update name
        val fullName = when {
            // For example, "Ana" with an empty last name gives "Ana", and two empty fields give
            // "First Last".
            fName.isNotEmpty() && lName.isNotEmpty() -> "$fName $lName"
            fName.isNotEmpty() -> fName
            lName.isNotEmpty() -> lName
            else -> "First Last"
        }
        tvPreviewName.text = fullName

        // Update avatar initial
        val initial = if (fName.isNotEmpty()) fName[0].toString().uppercase() else "S"
        // The initial comes from the trimmed first name, uppercased: "ana" gives "A". An empty
        // first name falls back to "S", and the last name is never used here.
        tvAvatar.text = initial

        // Update username
        tvPreviewUsername.text = if (username.isNotEmpty()) "@$username" else "@username"

        // Fixed placeholder bio
        tvPreviewBio.text = "Music Enthusiast • Streamer"
    }

    /**
     * The snackbar is anchored to the content root, with a green background for success and a red
     * one otherwise.
     */
    private fun showSnackbar(message: String, isSuccess: Boolean) {
        val snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
        snackbar.setBackgroundTint(ContextCompat.getColor(this, if (isSuccess) android.R.color.holo_green_dark else android.R.color.holo_red_dark))
        snackbar.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        snackbar.show()
    }
}
