/*
 * Takes a reset code typed by the user and posts it, with the email received in the starting
 * intent, to the verify endpoint. On success it forwards the email and the code to
 * ResetPasswordActivity and closes itself. A resend link calls the forgot-password endpoint again
 * for the same email. Each request disables its button or link until a callback arrives, so
 * repeated taps during a call send no extra requests.
 */
package com.galvitec.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.ForgotPasswordRequest
import com.galvitec.app.models.VerifyCodeRequest

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Checks the reset code mailed to "email" and hands both on to ResetPasswordActivity.
 */
class VerifyCodeActivity : AppCompatActivity() {

    private lateinit var etCode: EditText
    private lateinit var btnVerify: Button
    private lateinit var tvResend: TextView
    private lateinit var btnBack: ImageView

    /**
     * Defaults to empty when the intent has no "email" extra, and both requests are then sent with
     * that empty value.
     */
    private var email: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify_code)

        email = intent.getStringExtra("email") ?: ""

        etCode = findViewById(R.id.etCode)
        btnVerify = findViewById(R.id.btnVerify)
        tvResend = findViewById(R.id.tvResend)
        btnBack = findViewById(R.id.btnBack)

        btnVerify.setOnClickListener {
            // Trimmed so stray spaces around a pasted code neither pass the empty check nor reach
            // the server.
            val code = etCode.text.toString().trim()
            // An empty code stops here with a field error and no network call.
            if (code.isEmpty()) {
                etCode.error = getString(R.string.enter_code)
                return@setOnClickListener
            }
            verifyCode(code)
        }

        tvResend.setOnClickListener { resendCode() }

        btnBack.setOnClickListener { finish() }
    }

    private fun verifyCode(code: String) {
        // Disabled and relabelled during the call; both callbacks restore it, so the button is
        // usable again whatever the outcome.
        btnVerify.isEnabled = false
        btnVerify.text = getString(R.string.verifying)

        RetrofitClient.getInstance().verifyCode(VerifyCodeRequest(email, code))
            .enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                    btnVerify.isEnabled = true
                    btnVerify.text = getString(R.string.verify)

                    // Any non-success, whether an HTTP error or success false, shows the same
                    // invalid-code error on the field rather than a toast.
                    if (response.isSuccessful && response.body()?.success == true) {
                        val intent = Intent(this@VerifyCodeActivity, ResetPasswordActivity::class.java)
                        intent.putExtra("email", email)
                        // The code goes on with the email, so the next screen receives both values
                        // that were just verified.
                        intent.putExtra("code", code)
                        startActivity(intent)
                        // Finishing removes this screen from the back stack, so back from the
                        // reset screen does not return to code entry.
                        finish()
                    } else {
                        etCode.error = getString(R.string.invalid_code)
                    }
                }

                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    btnVerify.isEnabled = true
                    btnVerify.text = getString(R.string.verify)
                    // Only transport failures reach this toast, with the throwable's message
                    // formatted into network_error.
                    Toast.makeText(this@VerifyCodeActivity, getString(R.string.network_error, t.message), Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun resendCode() {
        // The link stays disabled until the resend request completes, whichever way it ends.
        tvResend.isEnabled = false

        RetrofitClient.getInstance().forgotPassword(ForgotPasswordRequest(email))
            .enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                    tvResend.isEnabled = true
                    // Picks a string resource id; Toast.makeText accepts the id directly.
                    val message = if (response.isSuccessful && response.body()?.success == true) {
                        R.string.code_resent
                    } else {
                        R.string.resend_failed
                    }
                    Toast.makeText(this@VerifyCodeActivity, message, Toast.LENGTH_SHORT).show()
                }

                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    tvResend.isEnabled = true
                    // A failed connection gets the same message as a refused resend.
                    Toast.makeText(this@VerifyCodeActivity, R.string.resend_failed, Toast.LENGTH_SHORT).show()
                }
            })
    }
}
