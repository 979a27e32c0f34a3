/*
 * Plays one YouTube video in landscape fullscreen. The video ID is read from the launching intent.
 * The player view is tied to the activity lifecycle. Once the player reports ready, the video
 * starts at the beginning. The close button and Back both just finish the activity.
 */
package com.galvitec.app

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class FullscreenPlayerActivity : AppCompatActivity() {
    
    private lateinit var youtubePlayerView: YouTubePlayerView
    private lateinit var btnClose: ImageView
    private var videoId: String = ""
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_player)
        
        // Full screen in landscape
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        
        youtubePlayerView = findViewById(R.id.youtubePlayerView)
        btnClose = findViewById(R.id.btnClose)
        
        // Get video ID from intent
        videoId = intent.getStringExtra("video_id") ?: ""
        
        btnClose.setOnClickListener {
            finish()
        }
        
        // Initialize YouTube player
        lifecycle.addObserver(youtubePlayerView)
        
        youtubePlayerView.addYouTubePlayerListener(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                // Loading only happens after onReady, because the player cannot accept a video
                // before then. The 0f argument is the start time in seconds.
                youTubePlayer.loadVideo(videoId, 0f)
                youTubePlayer.play()
            }
        })
    }
    
    override fun onBackPressed() {
        finish()
    }
}
