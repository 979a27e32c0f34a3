/*
 * Shows an animated splash screen, checks for internet, then sends the user to onboarding or to
 * one of two dashboards. onCreate starts several endless animations: some are ObjectAnimators kept
 * in animators, others are runnables that re-post themselves on handler, and onDestroy stops both
 * kinds. After a 2 s pause a coroutine probes connectivity on the IO dispatcher. If the probe
 * fails, showNetworkError replaces the splash with a retry view; if it succeeds, verifyAndNavigate
 * runs 3 s later. verifyAndNavigate reads the stored user id, then races a Retrofit activation
 * call against an 8 s timeout and falls back to the cached is_active flag.
 */
package com.galvitec.app

import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ActivationStatusData
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.utils.NetworkUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity() {

    /**
     * Every delayed step in this activity is posted here: the logo pop loop, the message loop, the
     * delayed navigation, the activation timeout, the restart and the button re-enable. A single
     * removeCallbacksAndMessages(null) in onDestroy therefore drops them all.
     */
    val handler = Handler(Looper.getMainLooper())
    private lateinit var icons: Array<TextView>
    private lateinit var appName: TextView
    private lateinit var tagline: TextView
    private lateinit var loadingRing: ImageView
    private lateinit var logoImage: android.widget.ImageView
    private lateinit var loadingMessage: TextView
    private lateinit var networkErrorView: android.view.View
    /**
     * Set once by showNetworkError so the error view is added only once, for example when both the
     * start-up check and onFailure report no network. No shown code resets it, because retry
     * restarts the whole activity instead.
     */
    private var isNetworkErrorShowing = false
    /** The endless animators, cancelled in onDestroy. */
    private val animators = mutableListOf<ObjectAnimator>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views must be looked up before the animation starters below run, since those
        // starters read the lateinit fields.
        setContentView(R.layout.activity_splash)

        // Initialize named views
        icons = arrayOf(
            findViewById(R.id.icon1), findViewById(R.id.icon2),
            findViewById(R.id.icon3), findViewById(R.id.icon4),
            findViewById(R.id.icon5), findViewById(R.id.icon6),
            findViewById(R.id.icon7), findViewById(R.id.icon8),
            findViewById(R.id.icon9), findViewById(R.id.icon10),
            findViewById(R.id.icon11), findViewById(R.id.icon12)
        )
        appName = findViewById(R.id.appName)
        tagline = findViewById(R.id.tagline)
        loadingRing = findViewById(R.id.loadingRing)
        logoImage = findViewById(R.id.logoImage)

        // Create dynamic loading message
        loadingMessage = TextView(this).apply {
            text = "Initializing streaming engine..."
            textSize = 11f
            setTextColor(resources.getColor(android.R.color.white))
            alpha = 0f
        }

        // Add loading message below tagline
        val parent = tagline.parent as? LinearLayout
        // If the tagline's parent is not a LinearLayout, the message view is never attached. It is
        // still animated and updated, just not shown.
        parent?.addView(loadingMessage)

        // Start animations
        startFallingIcons()
        startLoadingRing()
        startLogoPopAnimation()
        fadeInTexts()
        startLoadingMessages()

        // Check internet with retry after delay
        lifecycleScope.launch {
            // The total wait before navigating is this 2 s, plus up to two 1 s retry gaps, plus
            // the 3 s post below. When the first probe succeeds, that is about 5 s.
            delay(2000)  // Wait 2 seconds before checking

            val hasInternet = withContext(Dispatchers.IO) {
                checkInternetWithRetry()
            }

            if (!hasInternet) {
                showNetworkError()
            } else {
                // Posted on handler rather than run in the coroutine, so onDestroy cancels the
                // pending navigation along with everything else.
                handler.postDelayed({ verifyAndNavigate() }, 3000)
            }
        }
    }

    /**
     * With the default of 3, the attempts are 0, 1 and 2, and the 1 s delay follows only attempts
     * 0 and 1. That gives at most three probes and two waits. A retries value of 0 returns false
     * without probing.
     */
    private suspend fun checkInternetWithRetry(retries: Int = 3): Boolean {
        repeat(retries) { attempt ->
            if (NetworkUtils.hasInternetConnection()) return true
            if (attempt < retries - 1) {
                delay(1000)
            }
        }
        return false
    }

    private fun showNetworkError() {
        // Guards against a second inflation and a second pair of endless pulse animators.
        if (isNetworkErrorShowing) return
        isNetworkErrorShowing = true

        // Hide splash elements
        appName.visibility = android.view.View.GONE
        tagline.visibility = android.view.View.GONE
        loadingRing.visibility = android.view.View.GONE
        loadingMessage.visibility = android.view.View.GONE
        logoImage.visibility = android.view.View.GONE
        icons.forEach { it.visibility = android.view.View.GONE }

        // Show custom no internet view
        networkErrorView = layoutInflater.inflate(R.layout.network_error, null)
        val rootView = findViewById<FrameLayout>(android.R.id.content)
        // The error view is layered over the existing content inside the android.R.id.content
        // frame. The splash views are only hidden, not removed.
        rootView.addView(networkErrorView)

        val btnRetry = networkErrorView.findViewById<TextView>(R.id.btnRetry)
        val tvErrorMessage = networkErrorView.findViewById<TextView>(R.id.tvErrorMessage)
        val tvWifiIcon = networkErrorView.findViewById<TextView>(R.id.tvWifiIcon)
        val tvCrossMark = networkErrorView.findViewById<TextView>(R.id.tvCrossMark)

        // Show message only - no subtext
        tvErrorMessage.text = "Unable to connect."
        tvErrorMessage.visibility = android.view.View.VISIBLE

        // Pulse animation for wifi icon
        val pulseAnimator = ObjectAnimator.ofFloat(tvWifiIcon, "scaleX", 1f, 1.1f, 1f).apply {
            duration = 1000
            repeatCount = ObjectAnimator.INFINITE
        }
        pulseAnimator.start()
        // Registered so onDestroy cancels this infinite pulse; the scaleY twin is registered the
        // same way.
        animators += pulseAnimator
        ObjectAnimator.ofFloat(tvWifiIcon, "scaleY", 1f, 1.1f, 1f).apply {
            duration = 1000
            repeatCount = ObjectAnimator.INFINITE
        }.also { animators += it }.start()

        // Fade in cross mark
        tvCrossMark.animate().alpha(1f).setDuration(300).setStartDelay(500).start()

        // Retry button click
        btnRetry.setOnClickListener {
            // Disabling the button keeps repeated taps from launching overlapping connectivity
            // checks while the coroutine runs.
            btnRetry.isEnabled = false
            btnRetry.alpha = 0.7f
            tvErrorMessage.text = "Checking connection..."
            tvErrorMessage.setTextColor(resources.getColor(android.R.color.white))
            tvErrorMessage.setBackgroundColor(resources.getColor(android.R.color.holo_orange_dark))

            lifecycleScope.launch {
                val hasInternet = withContext(Dispatchers.IO) { checkInternetWithRetry() }
                if (hasInternet) {
                    tvErrorMessage.text = "Connected! Restarting..."
                    tvErrorMessage.setBackgroundColor(resources.getColor(android.R.color.holo_green_dark))
                    // The 1 s delay leaves the green message visible. Capturing intent before
                    // finish() and starting it again relaunches this splash from the top, so all
                    // animations and state start fresh.
                    handler.postDelayed({
                        val intent = intent
                        finish()
                        startActivity(intent)
                    }, 1000)
                } else {
                    tvErrorMessage.text = "⚠️ Still no connection. Please check:\n• WiFi/Mobile Data\n• VPN connection\n• Airplane mode"
                    tvErrorMessage.setTextColor(resources.getColor(android.R.color.white))
                    tvErrorMessage.setBackgroundColor(resources.getColor(android.R.color.holo_red_dark))
                    // Shake animation
                    btnRetry.animate().translationXBy(10f).setDuration(50).withEndAction {
                        btnRetry.animate().translationXBy(-20f).setDuration(50).withEndAction {
                            btnRetry.animate().translationXBy(10f).setDuration(50).start()
                        }.start()
                    }.start()
                    // The button is re-enabled 2 s after a failed check, giving the shake and the
                    // red message time to be read.
                    handler.postDelayed({
                        btnRetry.isEnabled = true
                        btnRetry.alpha = 1f
                    }, 2000)
                }
            }
        }
    }

    /**
     * Each cycle scales up for 400 ms, posts the scale-down at 400 ms and re-posts itself at 800
     * ms, so the loop runs until onDestroy clears handler. These short animators finish on their
     * own and are not kept in animators.
     */
    private fun startLogoPopAnimation() {
        val scaleUpX = ObjectAnimator.ofFloat(logoImage, "scaleX", 1f, 1.2f)
        val scaleUpY = ObjectAnimator.ofFloat(logoImage, "scaleY", 1f, 1.2f)
        scaleUpX.duration = 400
        scaleUpY.duration = 400
        scaleUpX.interpolator = AccelerateDecelerateInterpolator()
        scaleUpY.interpolator = AccelerateDecelerateInterpolator()

        val scaleDownX = ObjectAnimator.ofFloat(logoImage, "scaleX", 1.2f, 1f)
        val scaleDownY = ObjectAnimator.ofFloat(logoImage, "scaleY", 1.2f, 1f)
        scaleDownX.duration = 400
        scaleDownY.duration = 400
        scaleDownX.interpolator = AccelerateDecelerateInterpolator()
        scaleDownY.interpolator = AccelerateDecelerateInterpolator()

        scaleUpX.start()
        scaleUpY.start()

        handler.postDelayed({
            scaleDownX.start()
            scaleDownY.start()
        }, 400)

        handler.postDelayed({ startLogoPopAnimation() }, 800)
    }

    private fun startFallingIcons() {
        val screenHeight = resources.displayMetrics.heightPixels.toFloat()
        icons.forEachIndexed { index, icon ->
            val duration = 3500L + (Math.random() * 1500).toLong()
            // The start position is staggered above the screen, for example −100 px for index 0
            // and −320 px for index 11. Each repeat restarts from that position and falls to 100
            // px below the screen height.
            icon.translationY = -100f - (index * 20)
            val fallAnimation = ObjectAnimator.ofFloat(
                icon, "translationY", icon.translationY, screenHeight + 100f
            ).apply {
                this.duration = duration
                interpolator = AccelerateInterpolator()
                repeatCount = ObjectAnimator.INFINITE
            }
            fallAnimation.start()
            animators += fallAnimation
            val rotateAnimation = ObjectAnimator.ofFloat(icon, "rotation", 0f, 360f).apply {
                // Using the fall duration here means each icon makes exactly one full turn per
                // fall.
                this.duration = duration
                repeatCount = ObjectAnimator.INFINITE
            }
            rotateAnimation.start()
            animators += rotateAnimation
        }
    }

    private fun startLoadingRing() {
        val rotateAnimation = ObjectAnimator.ofFloat(loadingRing, "rotation", 0f, 360f).apply {
            duration = 1200
            // A linear interpolator keeps the speed constant, so there is no visible slowdown
            // where 360° wraps to 0°.
            interpolator = android.view.animation.LinearInterpolator()
            repeatCount = ObjectAnimator.INFINITE
        }
        rotateAnimation.start()
        animators += rotateAnimation
    }

    private fun fadeInTexts() {
        // The alphas are reset before fading in. The stagger is 400 ms for the name and ring, 700
        // ms for the tagline and 900 ms for the message.
        appName.alpha = 0f
        tagline.alpha = 0f
        loadingRing.alpha = 0f
        loadingMessage.alpha = 0f

        appName.animate().alpha(1f).setDuration(800).setStartDelay(400).start()
        loadingRing.animate().alpha(1f).setDuration(800).setStartDelay(400).start()
        tagline.animate().alpha(1f).setDuration(800).setStartDelay(700).start()
        loadingMessage.animate().alpha(1f).setDuration(800).setStartDelay(900).start()
    }

    private fun startLoadingMessages() {
        val messages = arrayOf(
            "Initializing streaming engine...",
            "Connecting to server...",
            "Loading your content...",
            "Preparing your experience...",
            "Almost there...",
            "Starting your streaming journey!"
        )
        var index = 0
        // post runs the first message at once, and each run re-posts itself every 800 ms. The
        // modulo wraps the index after the sixth message (5 → 0), so the list cycles until
        // onDestroy.
        handler.post(object : Runnable {
            override fun run() {
                loadingMessage.text = messages[index]
                index = (index + 1) % messages.size
                handler.postDelayed(this, 800)
            }
        })
    }

    private fun verifyAndNavigate() {
        val prefs = getSharedPreferences("CinemaxPrefs", MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        // A stored user_id of 0, which is also the default when the key is missing, counts as
        // logged out.
        val isLoggedIn = userId != 0

        if (!isLoggedIn) {
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }

        // Posted on the shared handler, so onDestroy cancels this timeout too; removeCallbacks with
        // the runnable cancels only this timeout and leaves the animation loops running.
        // If the activation call hasn't answered within 8 s, the last cached is_active value picks
        // the dashboard.
        val timeoutRunnable = Runnable {
            val isActive = prefs.getBoolean("is_active", false)
            if (isActive) {
                startActivity(Intent(this, DashboardActivatedActivity::class.java))
            } else {
                startActivity(Intent(this, DashboardActivity::class.java))
            }
            finish()
        }
        handler.postDelayed(timeoutRunnable, 8000)

        // enqueue runs the call asynchronously; the callback below races the 8 s timeout posted
        // just above.
        RetrofitClient.getInstance().checkActivation(userId).enqueue(object : retrofit2.Callback<ApiResponse<ActivationStatusData>> {
            override fun onResponse(
                call: retrofit2.Call<ApiResponse<ActivationStatusData>>,
                response: retrofit2.Response<ApiResponse<ActivationStatusData>>
            ) {
                // Retrofit delivers this callback on the main thread. Removing the timeout first,
                // and doing nothing once the timeout or the user has left this screen, keeps the
                // activity from navigating twice.
                handler.removeCallbacks(timeoutRunnable)
                if (isFinishing || isDestroyed) return
                // Success needs both an HTTP 2xx status and success == true in the body. A missing
                // data field or is_active reads as false, and the value is cached for later
                // timeout or failure fallbacks.
                if (response.isSuccessful && response.body()?.success == true) {
                    val isActive = response.body()?.data?.is_active ?: false
                    prefs.edit().putBoolean("is_active", isActive).apply()
                    if (isActive) {
                        startActivity(Intent(this@SplashActivity, DashboardActivatedActivity::class.java))
                        finish()
                    } else {
                        startActivity(Intent(this@SplashActivity, DashboardActivity::class.java))
                        finish()
                    }
                } else if (response.code() >= 500) {
                    // A server error may pass: it is handled as a failed call, so the login stays.
                    onFailure(call, retrofit2.HttpException(response))
                } else {
                    // Any other unsuccessful or success=false response wipes every stored preference,
                    // including user_id, so the user is treated as logged out.
                    prefs.edit().clear().apply()
                    startActivity(Intent(this@SplashActivity, OnboardingActivity::class.java))
                    finish()
                }
            }

            // Reached on a transport error and also from onResponse for status codes of 500 or
            // more.
            override fun onFailure(call: retrofit2.Call<ApiResponse<ActivationStatusData>>, t: Throwable) {
                handler.removeCallbacks(timeoutRunnable)
                if (isFinishing || isDestroyed) return
                // When NetworkUtils.isNetworkAvailable reports a network, the cached is_active
                // flag picks the dashboard, just as the timeout does. Otherwise the error view is
                // shown.
                if (NetworkUtils.isNetworkAvailable(this@SplashActivity)) {
                    val isActive = prefs.getBoolean("is_active", false)
                    if (isActive) {
                        startActivity(Intent(this@SplashActivity, DashboardActivatedActivity::class.java))
                    } else {
                        startActivity(Intent(this@SplashActivity, DashboardActivity::class.java))
                    }
                    finish()
                } else {
                    showNetworkError()
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending runnable on handler, which ends the self-posting
        // loops and any pending navigation.
        handler.removeCallbacksAndMessages(null)
        // These are the infinite animators, which would otherwise keep running against the views.
        animators.forEach { it.cancel() }
    }
}
