/*
 * Shows the home screen for a signed-in account that is not yet activated, driven by the stored
 * user_id and first_name in one preferences file. onCreate shows a one-time privacy consent dialog
 * and requests the user's profile. If a positive user_id is stored, it also starts polling the
 * activation endpoint. It then builds the drawer menu, click listeners and local media playback.
 * The greeting and drawer header are filled first from preferences and then overwritten when the
 * profile response arrives. Polling runs on a main-looper Handler every ten seconds until the
 * server reports the account active. The screen then saves a flag and replaces the task with the
 * activated dashboard.
 */
package com.galvitec.app

import android.content.Intent
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvitec.app.adapters.DrawerMenuAdapter
import com.galvitec.app.adapters.DrawerMenuItem
import com.galvitec.app.adapters.DrawerSubMenuItem
import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ActivationStatusData
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.User
import com.google.android.material.snackbar.Snackbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Most locked features route to showActivationRequiredDialog, while Streaming Zone and Optional
 * Activities open directly; support requests go through openTelegram.
 */
class DashboardActivity : AppCompatActivity() {
    
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var tvUserName: TextView
    private lateinit var tvBadge: TextView
    private lateinit var btnContactSupport: Button
    private lateinit var musicPlayButton: TextView
    private lateinit var video1PlayButton: TextView
    private lateinit var video2PlayButton: TextView
    private lateinit var videoView1: VideoView
    private lateinit var videoView2: VideoView
    private lateinit var thumbnail1: ImageView
    private lateinit var thumbnail2: ImageView
    private lateinit var tvActivationCTA: TextView
    private lateinit var tvLogout: TextView
    private lateinit var menuIcon: ImageView
    private lateinit var drawerMenuRecyclerView: RecyclerView

    /**
     * Set to true only in checkActivationStatus; the polling runnable checks it before each
     * reschedule, so setting it ends the loop.
     */
    private var isActivated = false
    /**
     * Bound to the main looper, so the polling runnable runs on the UI thread;
     * removeCallbacksAndMessages(null) clears every pending post on it.
     */
    private var activationCheckHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Stays null until the first music tap; it is released and nulled on completion and in
     * onDestroy, so a later tap builds a fresh player.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var isMusicPlaying = false
    
    private val TELEGRAM_LINK = "https://chat.example/m/support"
    private val PRIVACY_POLICY_URL = "https://moviehub.example/privacy"
    /**
     * Every preference read and write in this class uses this one file, and logout clears all of
     * it.
     */
    private val PREFS_NAME = "CinemaxPrefs"
    private val KEY_PRIVACY_ACCEPTED = "privacy_accepted"
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)
        
        // Initialize views
        drawerLayout = findViewById(R.id.drawerLayout)
        tvUserName = findViewById(R.id.tvUserName)
        tvBadge = findViewById(R.id.tvBadge)
        btnContactSupport = findViewById(R.id.btnContactSupport)
        musicPlayButton = findViewById(R.id.musicPlayButton)
        video1PlayButton = findViewById(R.id.video1PlayButton)
        video2PlayButton = findViewById(R.id.video2PlayButton)
        videoView1 = findViewById(R.id.videoView1)
        videoView2 = findViewById(R.id.videoView2)
        thumbnail1 = findViewById(R.id.thumbnail1)
        thumbnail2 = findViewById(R.id.thumbnail2)
        tvActivationCTA = findViewById(R.id.tvActivationCTA)
        tvLogout = findViewById(R.id.tvLogout)
        menuIcon = findViewById(R.id.ivMenu)
        drawerMenuRecyclerView = findViewById(R.id.drawerMenuRecyclerView)
        
        // Apply rounded corners programmatically
        btnContactSupport.background = ContextCompat.getDrawable(this, R.drawable.button_black_rounded)
        // Clearing the tint lets the rounded drawable's own colours show instead of the theme's
        // button tint.
        btnContactSupport.backgroundTintList = null
        
        // Show privacy consent dialog if not yet accepted
        showPrivacyConsentIfNeeded()
        
        // Fetch user data from server (this will update the UI when loaded)
        fetchUserData()
        
        // Check activation status if not activated
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // 0 is the "no stored user" default; only a positive id starts polling.
        val userId = prefs.getInt("user_id", 0)
        // isActivated is still false at this point, so in practice only the userId check decides
        // whether polling starts.
        if (userId > 0 && !isActivated) {
            startActivationCheck(userId)
        }
        
        // setupDrawerMenu fills the header synchronously from preferences; the profile callback
        // runs later on the main thread and overwrites it with the full name and email.
        setupDrawerMenu()
        setupClickListeners()
        setupMusicAndVideo()
    }
    
    private fun showPrivacyConsentIfNeeded() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // A missing key reads as false, so a fresh install or a cleared file shows the dialog.
        val alreadyAccepted = prefs.getBoolean(KEY_PRIVACY_ACCEPTED, false)
        
        if (alreadyAccepted) {
            return // Already accepted, don't show again
        }
        
        // Inflated without a parent because the dialog supplies the container.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.privacy_consent_dialog, null)
        val btnAcceptContinue = dialogView.findViewById<Button>(R.id.btnAcceptContinue)
        val tvViewPrivacyPolicy = dialogView.findViewById<TextView>(R.id.tvViewPrivacyPolicy)
        
        // Not cancelable, so back presses and outside taps do nothing; only the accept button
        // dismisses it and records consent.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        
        // A transparent window lets the layout's own background shape show instead of the default
        // dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        btnAcceptContinue.setOnClickListener {
            prefs.edit().putBoolean(KEY_PRIVACY_ACCEPTED, true).apply()
            dialog.dismiss()
        }
        
        // Opening the policy leaves the dialog up, so the user returns to it and must still
        // accept.
        tvViewPrivacyPolicy.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL))
            startActivity(intent)
        }
        
        dialog.show()
    }
    
    private fun fetchUserData() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val userId = prefs.getInt("user_id", 0)
        
        // With no stored user, no request is made and the greeting keeps its layout text.
        if (userId == 0) {
            return
        }
        
        RetrofitClient.getInstance().getUser(userId).enqueue(object : Callback<ApiResponse<User>> {
            override fun onResponse(call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>) {
                // Both an HTTP 2xx and success == true in the body are required; anything else
                // falls back to the cached name.
                if (response.isSuccessful && response.body()?.success == true) {
                    val user = response.body()?.data
                    // A successful response with null data changes nothing, not even the fallback
                    // greeting.
                    user?.let {
                        // Update UI with fetched data
                        tvUserName.text = "Hey, ${it.first_name}"
                        
                        // Update drawer header
                        findViewById<TextView>(R.id.drawerUserName).text = "${it.first_name} ${it.last_name}"
                        findViewById<TextView>(R.id.drawerUserEmail).text = it.email
                        
                        // Update local storage
                        prefs.edit()
                            .putString("first_name", it.first_name)
                            .apply()
                    }
                } else {
                    // Fallback to local storage
                    val firstName = prefs.getString("first_name", "User")
                    tvUserName.text = "Hey, $firstName"
                }
            }
            
            // Network or parsing failures use the same cached-name fallback as a rejected
            // response.
            override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                // Fallback to local storage
                val firstName = prefs.getString("first_name", "User")
                tvUserName.text = "Hey, $firstName"
            }
        })
    }

    
    private fun setupDrawerMenu() {
        drawerMenuRecyclerView.layoutManager = LinearLayoutManager(this)
        
        // Routing in the callbacks below uses these ids, not list positions. The order here is
        // display order, which is why 7 and 8 come before 6.
        val menuItems = listOf(
            DrawerMenuItem(1, "Home", R.drawable.ic_home),
            DrawerMenuItem(2, "Movie Hub", R.drawable.ic_movie, listOf(
                DrawerSubMenuItem(21, "Movie Trailers", R.drawable.ic_movie),
                DrawerSubMenuItem(22, "YouTube Videos", R.drawable.ic_youtube)
            )),
            DrawerMenuItem(3, "Streaming Zone", R.drawable.ic_music),
            DrawerMenuItem(4, "Leaderboard", R.drawable.ic_leaderboard),
            DrawerMenuItem(5, "Optional Activities", R.drawable.ic_adsense),
            DrawerMenuItem(7, "Invited Friends", R.drawable.ic_refer),
            DrawerMenuItem(8, "What is CP?", R.drawable.ic_info),
            DrawerMenuItem(6, "Settings", R.drawable.ic_settings, listOf(
                DrawerSubMenuItem(62, "Profile", R.drawable.ic_profile),
                DrawerSubMenuItem(61, "Logout", R.drawable.ic_logout)
            ))
        )
        
        // Ids 1, 2 and 6 have no branch in onItemClick. If the adapter reports them, only the
        // drawer closes.
        val adapter = DrawerMenuAdapter(menuItems,
            onItemClick = { menuId ->
                when (menuId) {
                    3 -> {
                        // Streaming Zone - Allow access from drawer even if not activated
                        val intent = Intent(this@DashboardActivity, StreamingZoneActivity::class.java)
                        // Streaming Zone and Optional Activities get restrict_drawer = true, and
                        // this dashboard is finished, so back does not return here.
                        intent.putExtra("restrict_drawer", true)
                        startActivity(intent)
                        finish()
                    }
                    4 -> showActivationRequiredDialog("Leaderboard")
                    5 -> {
                        // Optional Activities (AdSense) - Allow access from drawer even if not activated
                        val intent = android.content.Intent(this@DashboardActivity, AdsenseTasksActivity::class.java)
                        intent.putExtra("restrict_drawer", true)
                        startActivity(intent)
                        finish()
                    }
                    7 -> showActivationRequiredDialog("Invited Friends")
                    // Unlike 3 and 5, this keeps the dashboard on the back stack.
                    8 -> startActivity(Intent(this@DashboardActivity, WhatIsCPActivity::class.java))
                }
                drawerLayout.closeDrawer(GravityCompat.START)
            },
            onSubItemClick = { subMenuId ->
                when (subMenuId) {
                    21, 22 -> showActivationRequiredDialog("Movie Hub Feature")
                    61 -> logout()
                    62 -> openProfileActivity()
                }
                drawerLayout.closeDrawer(GravityCompat.START)
            }
        )
        
        drawerMenuRecyclerView.adapter = adapter
        
        // Update drawer header
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val firstName = prefs.getString("first_name", "User")
        // Placeholder shown until the profile response supplies the real email.
        val email = prefs.getString("email", "user@example.com")
            
        // The header shows only the first name until fetchUserData replaces it with first and last
        // name.
        findViewById<TextView>(R.id.drawerUserName).text = firstName
        findViewById<TextView>(R.id.drawerUserEmail).text = email
        
        // Menu icon click
        menuIcon.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }
    
    private fun setupClickListeners() {
        // The support button and the activation call-to-action both go to the same support link.
        btnContactSupport.setOnClickListener {
            openTelegram()
        }
        
        tvActivationCTA.setOnClickListener {
            openTelegram()
        }
        
        tvLogout.setOnClickListener {
            logout()
        }
    }
    
    private fun openProfileActivity() {
        val intent = Intent(this, ProfileActivity::class.java)
        startActivity(intent)
    }
    
    private fun setupMusicAndVideo() {
        // Music Player
        musicPlayButton.setOnClickListener {
            // isMusicPlaying mirrors the player and is changed only here and in the completion
            // listener.
            if (isMusicPlaying) {
                // Pause music
                mediaPlayer?.pause()
                musicPlayButton.text = "▶"
                isMusicPlaying = false
            } else {
                // Play music
                if (mediaPlayer == null) {
                    // MediaPlayer.create returns an already-prepared player, so start can follow
                    // without a prepare step.
                    mediaPlayer = MediaPlayer.create(this, R.raw.demo_music)
                    // On completion the player is released and nulled, so the next tap starts the
                    // track again from the beginning.
                    mediaPlayer?.setOnCompletionListener {
                        mediaPlayer?.release()
                        mediaPlayer = null
                        musicPlayButton.text = "▶"
                        isMusicPlaying = false
                    }
                }
                mediaPlayer?.start()
                musicPlayButton.text = "⏸"
                isMusicPlaying = true
            }
        }
        
        // Video Player 1 - Drama
        setupVideo(videoView1, thumbnail1, video1PlayButton, R.raw.demo_video_drama)
        
        // Video Player 2 - Thriller
        setupVideo(videoView2, thumbnail2, video2PlayButton, R.raw.demo_video_thriller)
    }
    
    private fun setupVideo(videoView: VideoView, thumbnail: ImageView, playButton: TextView, videoResId: Int) {
        // Set video URI
        val uri = Uri.parse("android.resource://$packageName/$videoResId")
        videoView.setVideoURI(uri)
        
        // The thumbnail is hidden and the VideoView shown before start, so the frame is visible as
        // playback begins.
        playButton.setOnClickListener {
            // Hide thumbnail and play button
            thumbnail.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            videoView.start()
            playButton.visibility = View.GONE
        }
        
        // Restores the thumbnail state so the screen looks as it did before the first tap.
        videoView.setOnCompletionListener {
            // Show thumbnail and play button again
            thumbnail.visibility = View.VISIBLE
            videoView.visibility = View.GONE
            playButton.visibility = View.VISIBLE
            playButton.text = "▶"
        }
        
        // Pause/Resume on tap
        videoView.setOnClickListener {
            if (videoView.isPlaying) {
                videoView.pause()
                playButton.visibility = View.VISIBLE
                playButton.text = "▶"
            } else {
                videoView.start()
                playButton.visibility = View.GONE
            }
        }
    }
    
    /**
     * The feature name is only inserted into the message text; every locked feature shares this
     * layout and its support action.
     */
    private fun showActivationRequiredDialog(featureName: String) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_activation, null)
        
        val dialogTitle = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val dialogMessage = dialogView.findViewById<TextView>(R.id.dialogMessage)
        val btnLater = dialogView.findViewById<Button>(R.id.btnLater)
        val btnContact = dialogView.findViewById<Button>(R.id.btnContact)
        
        dialogTitle.text = "Activation Required"
        dialogMessage.text = "You're half way there already! Reach out to support to complete account activation and gain access to all premium features including $featureName."
        
        // Unlike the consent dialog, this one can be dismissed by back or an outside tap.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        btnLater.setOnClickListener {
            dialog.dismiss()
        }
        
        // Dismissing before leaving the app keeps the dialog from still showing when the user
        // returns.
        btnContact.setOnClickListener {
            dialog.dismiss()
            openTelegram()
        }
        
        dialog.show()
    }

    
    private fun logout() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Clearing removes every key, including user_id and privacy_accepted. The next dashboard
        // will skip polling and show the consent dialog again.
        prefs.edit().clear().apply()
        
        val intent = Intent(this, SignInActivity::class.java)
        startActivity(intent)
        // finishAffinity closes every activity in the task, so back cannot return to a signed-out
        // screen.
        finishAffinity()
    }
    
    private fun openTelegram() {
        // The catch covers devices where no app can handle the view intent for the link.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_LINK))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Could not open the link", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Start checking if user is activated every 10 seconds
     */
    private fun startActivationCheck(userId: Int) {
        // The runnable reschedules itself after each check, for example at 0 s, 10 s and 20 s,
        // until isActivated turns true. Each run sends a new request without waiting for the
        // previous one.
        val activationCheckRunnable = object : Runnable {
            override fun run() {
                if (!isActivated) {
                    checkActivationStatus(userId)
                    activationCheckHandler.postDelayed(this, 10000) // Check every 10 seconds
                }
            }
        }
        // post rather than postDelayed makes the first check immediate.
        activationCheckHandler.post(activationCheckRunnable)
    }
    
    /**
     * Check activation status from backend
     */
    private fun checkActivationStatus(userId: Int) {
        RetrofitClient.getInstance().checkActivation(userId).enqueue(object : Callback<ApiResponse<ActivationStatusData>> {
            override fun onResponse(
                call: Call<ApiResponse<ActivationStatusData>>,
                response: Response<ApiResponse<ActivationStatusData>>
            ) {
                if (response.isSuccessful && response.body()?.success == true) {
                    // Missing data or a null is_active counts as inactive, so polling continues.
                    val isActive = response.body()?.data?.is_active ?: false
                    
                    // The !isActivated guard means that if overlapping responses both report
                    // active, only the first one triggers the redirect.
                    if (isActive && !isActivated) {
                        // Account just got activated!
                        isActivated = true
                        // Dropping pending posts ends the loop right away instead of waiting for
                        // the next run to see the flag.
                        activationCheckHandler.removeCallbacksAndMessages(null)
                        showActivationSuccessAndRedirect()
                    }
                }
            }
            
            // A failed request leaves the loop running, so the next scheduled check retries.
            override fun onFailure(call: Call<ApiResponse<ActivationStatusData>>, t: Throwable) {
                // Silently fail - will retry in 10 seconds
            }
        })
    }
    
    /**
     * Show success message and redirect to activated dashboard
     */
    private fun showActivationSuccessAndRedirect() {
        val snackbar = Snackbar.make(
            findViewById(android.R.id.content),
            "🎉 Account Activated! Redirecting to dashboard...",
            Snackbar.LENGTH_LONG
        )
        snackbar.setBackgroundTint(ContextCompat.getColor(this, android.R.color.holo_green_dark))
        snackbar.setTextColor(ContextCompat.getColor(this, android.R.color.white))
        snackbar.show()
        
        // Save activation status
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // Persisted in the same preferences file as the user's other data, so a later logout
        // clears it too.
        prefs.edit().putBoolean("user_activated", true).apply()
        
        // Redirect after 2 seconds
        Handler(Looper.getMainLooper()).postDelayed({
            val intent = Intent(this, DashboardActivatedActivity::class.java)
            startActivity(intent)
            // Clears the whole task so back cannot return to the unactivated dashboard.
            finishAffinity()
        }, 2000)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending activation check so polling stops when the screen goes away.
        activationCheckHandler.removeCallbacksAndMessages(null)
        mediaPlayer?.release()
        mediaPlayer = null
        videoView1.stopPlayback()
        videoView2.stopPlayback()
    }
}
