/*
 * Runs the first of two sign-up steps: it collects an email and a password entered twice, shows
 * live password-strength hints, and then moves on to ProfileSetupActivity. onCreate binds the
 * views, colors the step indicators, sizes the progress bar to half width, starts a looping card
 * fade and wires the listeners. Each edit of the password field calls validatePassword, while the
 * continue handler runs its own checks in a fixed order and stops at the first failure. On success
 * the email is saved to the "CinemaxPrefs" preferences and the password travels only as an intent
 * extra. The card animator is kept in a field so onDestroy can cancel it.
 */
package com.galvitec.app

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar

class AccountSetupActivity : AppCompatActivity() {

    private lateinit var etEmail: EditText
    private lateinit var etPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnContinue: Button
    private lateinit var tvSignIn: TextView
    private lateinit var btnBack: ImageView
    private lateinit var tvTogglePassword: TextView
    private lateinit var tvToggleConfirmPassword: TextView
    private lateinit var progressBar: View
    private lateinit var step1Circle: TextView
    private lateinit var step2Circle: TextView
    private lateinit var stepLine: View
    private lateinit var reqLength: TextView
    private lateinit var reqLetterNumber: TextView
    private lateinit var reqSpecial: TextView
    private lateinit var tvAccountLabel: TextView
    private lateinit var tvProfileLabel: TextView
    private lateinit var cardContainer: View
    private lateinit var cbAgreeTerms: CheckBox
    private lateinit var tvTermsLink: TextView
    /**
     * Stays null if startCardAnimation throws, so the safe call in onDestroy then skips the
     * cancel.
     */
    private var cardAnimator: ObjectAnimator? = null

    /**
     * Both flags start false, matching the masked fields. Each toggle click flips its flag and
     * then picks the input type and icon from the new value.
     */
    private var isPasswordVisible = false
    private var isConfirmPasswordVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_setup)

        etEmail = findViewById(R.id.etEmail)
        etPassword = findViewById(R.id.etPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        btnContinue = findViewById(R.id.btnContinue)
        tvSignIn = findViewById(R.id.tvSignIn)
        btnBack = findViewById(R.id.btnBack)
        tvTogglePassword = findViewById(R.id.tvTogglePassword)
        tvToggleConfirmPassword = findViewById(R.id.tvToggleConfirmPassword)
        progressBar = findViewById(R.id.progressBar)
        step1Circle = findViewById(R.id.step1Circle)
        step2Circle = findViewById(R.id.step2Circle)
        stepLine = findViewById(R.id.stepLine)
        reqLength = findViewById(R.id.reqLength)
        reqLetterNumber = findViewById(R.id.reqLetterNumber)
        reqSpecial = findViewById(R.id.reqSpecial)
        tvAccountLabel = findViewById(R.id.tvAccountLabel)
        tvProfileLabel = findViewById(R.id.tvProfileLabel)
        cardContainer = findViewById(R.id.cardContainer)
        cbAgreeTerms = findViewById(R.id.cbAgreeTerms)
        tvTermsLink = findViewById(R.id.tvTermsLink)

        // Ensure continue button is always enabled and clickable
        btnContinue.isEnabled = true
        btnContinue.isClickable = true

        // Set dividing line color to dark gray
        stepLine.setBackgroundColor(ContextCompat.getColor(this, android.R.color.darker_gray))

        // Make Terms link clickable
        tvTermsLink.setOnClickListener {
            val intent = Intent(this, LegalPolicyActivity::class.java)
            startActivity(intent)
        }

        startCardAnimation()

        // Set progress to 50% for account setup (step 1 of 2)
        progressBar.post {
            // Inside post this runs after the first layout pass, so the parent has a measured
            // width; before that pass the width would read as 0. A parent 400 px wide gives a bar
            // of 200 px.
            val parentWidth = (progressBar.parent as View).width
            progressBar.layoutParams.width = (parentWidth * 0.5).toInt()
            progressBar.requestLayout()
        }

        // Initialize step indicators
        step1Circle.setBackgroundResource(R.drawable.step_circle_active)
        step1Circle.setTextColor(ContextCompat.getColor(this, android.R.color.black))
        tvAccountLabel.setTextColor(ContextCompat.getColor(this, android.R.color.holo_orange_light))
        step2Circle.setBackgroundResource(R.drawable.step_circle_inactive)
        step2Circle.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray))
        tvProfileLabel.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray))

        // Password validation feedback
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit, deletions included, so the requirement rows always
                // reflect the current text.
                validatePassword(s.toString())
            }
        })

        // Toggle password visibility
        tvTogglePassword.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                etPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                tvTogglePassword.text = "👁‍🗨"
            } else {
                etPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                tvTogglePassword.text = "👁"
            }
            // Changing inputType can move the cursor, so it is put back after the last character
            // to let typing continue at the end.
            etPassword.setSelection(etPassword.text.length)
        }

        // Toggle confirm password visibility
        tvToggleConfirmPassword.setOnClickListener {
            isConfirmPasswordVisible = !isConfirmPasswordVisible
            if (isConfirmPasswordVisible) {
                etConfirmPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                tvToggleConfirmPassword.text = "👁‍🗨"
            } else {
                etConfirmPassword.inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                tvToggleConfirmPassword.text = "👁"
            }
            etConfirmPassword.setSelection(etConfirmPassword.text.length)
        }

        btnContinue.setOnClickListener {
            // The terms check comes first, so with the box unticked the user sees only the
            // snackbar, even if every field is empty.
            if (!cbAgreeTerms.isChecked) {
                showSnackbar("You must agree to the Terms & Privacy Policy to continue.", false)
                return@setOnClickListener
            }
            val email = etEmail.text.toString().trim()
            val password = etPassword.text.toString().trim()
            val confirmPassword = etConfirmPassword.text.toString().trim()

            // Each check sets an error on the field that failed and returns, so only the first
            // problem is shown, in the order email, password, confirmation.
            if (email.isEmpty()) {
                etEmail.error = "Email required"
                return@setOnClickListener
            }
            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                etEmail.error = "Valid email required"
                return@setOnClickListener
            }
            if (password.isEmpty()) {
                etPassword.error = "Password required"
                return@setOnClickListener
            }
            // Length is the only strength rule enforced here. The letter, number and
            // special-character rows in validatePassword are hints and never block continuing.
            if (password.length < 8) {
                etPassword.error = "Password must be at least 8 characters"
                return@setOnClickListener
            }
            if (password != confirmPassword) {
                etConfirmPassword.error = "Passwords do not match"
                return@setOnClickListener
            }
            
            // Save the email to SharedPreferences; the password goes along in the intent only
            val prefs = getSharedPreferences("CinemaxPrefs", MODE_PRIVATE)
            // apply updates the in-memory preferences at once and writes them to disk in the
            // background.
            prefs.edit()
                .putString("temp_email", email)
                .apply()
            
            // Proceed to profile setup
            val intent = Intent(this, ProfileSetupActivity::class.java)
            // The password goes only in this extra under the key "temp_password", never into the
            // preferences.
            intent.putExtra("temp_password", password)
            // This activity is not finished here, so it stays on the back stack below the profile
            // screen.
            startActivity(intent)
        }

        tvSignIn.setOnClickListener {
            // Sign-in and back both just close this screen, returning to whatever started it.
            finish()
        }

        btnBack.setOnClickListener {
            finish()
        }
    }

    /**
     * Recomputes all three requirement rows from scratch on each call. A met rule gets green text
     * with a check mark, an unmet one gray text with a bullet. For "abc12345" the length and
     * letter-number rows turn green and the special row stays gray.
     */
    private fun validatePassword(password: String) {
        val activeColor = ContextCompat.getColor(this, android.R.color.holo_green_dark)
        val inactiveColor = ContextCompat.getColor(this, android.R.color.darker_gray)

        // At least 8 characters
        reqLength.setTextColor(if (password.length >= 8) activeColor else inactiveColor)
        reqLength.text = if (password.length >= 8) "✓ At least 8 characters" else "• At least 8 characters"

        // Include numbers and letters
        val hasNumber = password.any { it.isDigit() }
        val hasLetter = password.any { it.isLetter() }
        reqLetterNumber.setTextColor(if (hasNumber && hasLetter) activeColor else inactiveColor)
        reqLetterNumber.text = if (hasNumber && hasLetter) "✓ Include numbers and letters" else "• Include numbers and letters"

        // Use special characters
        val hasSpecial = password.any { it in "!@#$%^&*()_+-=[]{}|;:,.<>?" }
        reqSpecial.setTextColor(if (hasSpecial) activeColor else inactiveColor)
        reqSpecial.text = if (hasSpecial) "✓ Use special characters for extra security" else "• Use special characters for extra security"
    }

    private fun startCardAnimation() {
        try {
            // Alpha goes 0.8 to 1 and back to 0.8 in each 2000 ms cycle. Because each cycle ends
            // where it starts, the infinite repeat loops without a visible jump.
            val animator = ObjectAnimator.ofFloat(cardContainer, "alpha", 0.8f, 1f, 0.8f)
            animator.duration = 2000
            animator.repeatCount = ObjectAnimator.INFINITE
            animator.start()
            // Stored only after start succeeds, so a failure anywhere above leaves the field null.
            cardAnimator = animator
        } catch (e: Exception) {
            // Animation failed, continue without animation
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The animator repeats forever, so it is cancelled here to stop it running against the
        // views of a destroyed activity.
        cardAnimator?.cancel()
    }

    /**
     * isSuccess chooses a green or a red background. The only call in this class passes false, for
     * the terms reminder.
     */
    private fun showSnackbar(message: String, isSuccess: Boolean) {
        // Anchoring to android.R.id.content shows the snackbar over the activity's root content
        // view.
        val snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
        val backgroundColor = if (isSuccess) {
            ContextCompat.getColor(this, android.R.color.holo_green_dark)
        } else {
            ContextCompat.getColor(this, android.R.color.holo_red_dark)
        }
        snackbar.setBackgroundTint(backgroundColor)
        snackbar.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        snackbar.show()
    }
}
