/*
 * Takes a new password typed twice, checks it on the device, then sends it to the backend reset
 * endpoint along with the email and code from the launching Intent. onCreate reads those extras
 * and binds the views. The Reset click handler validates the input and calls resetPassword. The
 * Retrofit callback then restores the button and either returns to sign-in or shows an error. A
 * looping alpha pulse on the card runs the whole time.
 */
package com.galvitec.app

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.ResetPasswordRequest

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetPasswordActivity : AppCompatActivity() {

    private lateinit var etNewPassword: EditText
    private lateinit var etConfirmPassword: EditText
    private lateinit var btnReset: Button
    private lateinit var btnBack: ImageView
    private lateinit var cardContainer: View
    
    /**
     * Filled from the launching Intent in onCreate; an absent extra leaves an empty string, which
     * resetPassword still sends unchanged in the request.
     */
    private var email: String = ""
    private var code: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_password)

        email = intent.getStringExtra("email") ?: ""
        code = intent.getStringExtra("code") ?: ""

        etNewPassword = findViewById(R.id.etNewPassword)
        etConfirmPassword = findViewById(R.id.etConfirmPassword)
        btnReset = findViewById(R.id.btnReset)
        btnBack = findViewById(R.id.btnBack)
        cardContainer = findViewById(R.id.cardContainer)

        startCardAnimation()

        btnReset.setOnClickListener {
            // Both fields are trimmed, so surrounding spaces never count toward length or
            // matching; for example " abc12 " becomes "abc12", five characters, and fails the
            // six-character minimum.
            val password = etNewPassword.text.toString().trim()
            val confirm = etConfirmPassword.text.toString().trim()

            // Checks run in order and the first failure marks its field and stops, so a mismatch
            // is only reported once the new password itself passes.
            if (password.isEmpty()) {
                etNewPassword.error = getString(R.string.enter_password)
                return@setOnClickListener
            }

            if (password.length < 6) {
                etNewPassword.error = getString(R.string.password_min_length)
                return@setOnClickListener
            }

            if (password != confirm) {
                etConfirmPassword.error = getString(R.string.password_mismatch)
                return@setOnClickListener
            }

            resetPassword(password)
        }

        btnBack.setOnClickListener {
            finish()
        }
    }

    private fun resetPassword(password: String) {
        // Disabling the button blocks repeated taps from enqueuing duplicate requests; both
        // callbacks re-enable it and restore its label.
        btnReset.isEnabled = false
        btnReset.text = getString(R.string.resetting)

        val request = ResetPasswordRequest(email, code, password)

        RetrofitClient.getInstance().resetPassword(request).enqueue(object : Callback<ApiResponse<Any>> {
            override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                btnReset.isEnabled = true
                btnReset.text = getString(R.string.reset_password)

                // Success needs both an HTTP 2xx status and success == true in the body; a 2xx
                // with success false or no body falls to the error branch.
                if (response.isSuccessful && response.body()?.success == true) {
                    Toast.makeText(this@ResetPasswordActivity, R.string.password_reset_success, Toast.LENGTH_LONG).show()
                    val intent = Intent(this@ResetPasswordActivity, SignInActivity::class.java)
                    startActivity(intent)
                    // finishAffinity closes this activity and those below it in the task, so Back
                    // from sign-in does not land in the reset flow again.
                    finishAffinity()
                } else {
                    // Retrofit's body() is null for non-2xx responses, so in that case the
                    // server's error text is not read here and the generic reset_failed message
                    // shows.
                    val errorMsg = response.body()?.error ?: getString(R.string.reset_failed)
                    Toast.makeText(this@ResetPasswordActivity, errorMsg, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                btnReset.isEnabled = true
                btnReset.text = getString(R.string.reset_password)
                Toast.makeText(this@ResetPasswordActivity, getString(R.string.network_error, t.message), Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun startCardAnimation() {
        // Alpha goes 0.8 to 1 and back to 0.8 over 2000 ms and repeats indefinitely; the animator
        // is not kept in a field, so nothing here cancels it.
        val anim = ObjectAnimator.ofFloat(cardContainer, "alpha", 0.8f, 1f, 0.8f)
        anim.duration = 2000
        anim.repeatCount = ValueAnimator.INFINITE
        anim.start()
    }
}
