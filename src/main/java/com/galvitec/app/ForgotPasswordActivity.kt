/*
 * Collects an email address, checks it on the device, and then asks the server to send a password
 * reset code. The send button is disabled while the request is in flight. Either Retrofit callback
 * turns it back on before acting on the result. On success, the screen opens VerifyCodeActivity
 * with the email and closes itself. Any failure shows a red snackbar. Throughout, the card's alpha
 * pulses in an endless loop.
 */
package com.galvitec.app

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.ForgotPasswordRequest
import com.google.android.material.snackbar.Snackbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ForgotPasswordActivity : AppCompatActivity() {
    
    private lateinit var etEmail: EditText
    private lateinit var btnSendResetLink: Button
    private lateinit var tvBackToSignIn: TextView
    private lateinit var btnBack: ImageView
    private lateinit var cardContainer: View
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        
        etEmail = findViewById(R.id.etEmail)
        btnSendResetLink = findViewById(R.id.btnSendResetLink)
        tvBackToSignIn = findViewById(R.id.tvBackToSignIn)
        btnBack = findViewById(R.id.btnBack)
        cardContainer = findViewById(R.id.cardContainer)
        
        // Start subtle card animation
        startCardAnimation()
        
        btnSendResetLink.setOnClickListener {
            val email = etEmail.text.toString().trim()
            
            if (email.isEmpty()) {
                etEmail.error = "Email required"
                return@setOnClickListener
            }
            
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                etEmail.error = "Valid email required"
                return@setOnClickListener
            }
            
            // Call server API to send reset code
            sendResetCode(email)
        }
        
        tvBackToSignIn.setOnClickListener {
            startActivity(Intent(this, SignInActivity::class.java))
            finish()
        }
        
        btnBack.setOnClickListener {
            finish()
        }
    }
    
    /**
     * Disabling the button stops a second tap from queuing a duplicate request. Whichever callback
     * runs first restores the button's label and enabled state.
     */
    private fun sendResetCode(email: String) {
        btnSendResetLink.isEnabled = false
        btnSendResetLink.text = "Sending..."
        
        val request = ForgotPasswordRequest(email)
        
        RetrofitClient.getInstance().forgotPassword(request)
            .enqueue(object : Callback<ApiResponse<Any>> {
                override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                    btnSendResetLink.isEnabled = true
                    btnSendResetLink.text = "Send Reset Link"
                    
                    // Both conditions must hold. A 2xx reply whose body has success false or null,
                    // or whose body is null, goes to the error branch just like a non-2xx status.
                    if (response.isSuccessful && response.body()?.success == true) {
                        // Navigate to verify code screen
                        val intent = Intent(this@ForgotPasswordActivity, VerifyCodeActivity::class.java)
                        // The next screen reads the address under the key "email". Calling finish
                        // removes this screen from the back stack, so Back from verification skips
                        // it.
                        intent.putExtra("email", email)
                        startActivity(intent)
                        finish()
                    } else {
                        // For a non-2xx response, Retrofit's body() is null, so the generic
                        // message is shown. The server's error text appears only on a 2xx reply
                        // that reports failure.
                        val errorMsg = response.body()?.error ?: "Failed to send reset code"
                        showSnackbar(errorMsg, false)
                    }
                }
                
                // This runs when no usable response arrives, for example on a network or I/O
                // error, so only a generic connection message is shown.
                override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                    btnSendResetLink.isEnabled = true
                    btnSendResetLink.text = "Send Reset Link"
                    showSnackbar("Connection failed. Please try again.", false)
                }
            })
    }
    
    private fun startCardAnimation() {
        // Alpha goes 0.8 to 1 and back to 0.8 over 2000 ms. Because each cycle ends where the next
        // one begins, the infinite repeat loops without a visible jump.
        val animator = ObjectAnimator.ofFloat(cardContainer, "alpha", 0.8f, 1f, 0.8f)
        animator.duration = 2000
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.start()
    }
    
    /**
     * The isSuccess flag picks green or red. Both calls in this class pass false.
     */
    private fun showSnackbar(message: String, isSuccess: Boolean) {
        val snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
        val color = if (isSuccess) {
            ContextCompat.getColor(this, android.R.color.holo_green_dark)
        } else {
            ContextCompat.getColor(this, android.R.color.holo_red_dark)
        }
        snackbar.setBackgroundTint(color)
        snackbar.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        snackbar.show()
    }
}
