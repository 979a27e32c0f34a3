/*
 * Fetches YouTube categories on every resume and builds one inflated section per category. Each
 * section's videosContainer gets one card per video, added by hand rather than through an adapter.
 * Each card reads its claimed_youtube_<id> flag from the shared "CinemaxPrefs" store once, while
 * it is built, and that single value decides both the badge shown and what a tap does. Because the
 * flags are read only while building, the reload in onResume is what makes a newly claimed video
 * show its checkmark. The progress bar is shown before the asynchronous Retrofit call and hidden
 * in both callbacks.
 */
package com.galvitec.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.YouTubeCategoryData
import com.galvitec.app.models.YouTubeVideo

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists every YouTube category with its videos; a video not yet claimed opens YouTubePlayerActivity.
 * Reloaded on resume so claimed marks stay current.
 */
class YouTubeVideosActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var categoriesContainer: LinearLayout

    /**
     * Lazy so the store is opened on first use, after the activity has a context;
     * MovieTrailersActivity reads the same store name.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("CinemaxPrefs", Context.MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_videos)

        btnBack = findViewById(R.id.btnBack)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        categoriesContainer = findViewById(R.id.categoriesContainer)

        btnBack.setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume rebuilds every card, which picks up any flag set while another
        // screen was in front.
        loadVideos()
    }

    private fun loadVideos() {
        progressBar.visibility = View.VISIBLE
        RetrofitClient.getInstance().getYouTubeVideos()
            .enqueue(object : Callback<ApiResponse<List<YouTubeCategoryData>>> {
                override fun onResponse(
                    call: Call<ApiResponse<List<YouTubeCategoryData>>>,
                    response: Response<ApiResponse<List<YouTubeCategoryData>>>
                ) {
                    // A reply that arrives after the activity was destroyed is dropped before any
                    // view is touched.
                    if (isDestroyed) return
                    progressBar.visibility = View.GONE
                    // Success needs both HTTP success and success true in the body; null data is
                    // treated as an empty list, which shows tvEmpty.
                    if (response.isSuccessful && response.body()?.success == true) {
                        showCategories(response.body()?.data ?: emptyList())
                    } else {
                        Toast.makeText(this@YouTubeVideosActivity, "Failed to load videos", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<ApiResponse<List<YouTubeCategoryData>>>, t: Throwable) {
                    progressBar.visibility = View.GONE
                    Toast.makeText(this@YouTubeVideosActivity, "Connection failed. Please try again.", Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun showCategories(categories: List<YouTubeCategoryData>) {
        // Clearing first stops each resume from appending a second copy of every section.
        categoriesContainer.removeAllViews()
        tvEmpty.visibility = if (categories.isEmpty()) View.VISIBLE else View.GONE

        val inflater = LayoutInflater.from(this)
        categories.forEach { category ->
            val view = inflater.inflate(R.layout.item_category_with_videos, categoriesContainer, false)
            view.findViewById<TextView>(R.id.tvCategoryTitle).text = category.category
            val videosContainer = view.findViewById<LinearLayout>(R.id.videosContainer)
            // Cards go straight into a LinearLayout, so every video of every category is inflated
            // at once; a category with no videos gets a titled section with an empty container.
            category.videos.forEach { video ->
                videosContainer.addView(videoCard(video, videosContainer))
            }
            categoriesContainer.addView(view)
        }
    }

    private fun videoCard(video: YouTubeVideo, parent: LinearLayout): View {
        val card = LayoutInflater.from(this).inflate(R.layout.item_youtube_card, parent, false)
        val tvPoints = card.findViewById<TextView>(R.id.tvPoints)
        val tvCheckmark = card.findViewById<TextView>(R.id.tvCheckmark)
        card.findViewById<TextView>(R.id.tvTitle).text = video.title
        card.findViewById<TextView>(R.id.tvDuration).text = video.getFormattedWatchTime()

        // Read once here and captured by the click listener below, so the card's look and its tap
        // response stay consistent until the next rebuild.
        val isClaimed = prefs.getBoolean("claimed_youtube_${video.id}", false)
        // The points text is set even when it will be hidden, so only visibility differs between
        // the two states.
        tvPoints.text = "${video.points} CP"
        // Exactly one of the points label and the checkmark is visible: a claimed video shows the
        // checkmark, and an unclaimed one worth 10 points shows "10 CP".
        tvPoints.visibility = if (isClaimed) View.GONE else View.VISIBLE
        tvCheckmark.visibility = if (isClaimed) View.VISIBLE else View.GONE

        // The thumbnail URL is built from the video's YouTube id; the same placeholder drawable
        // shows while loading and on failure.
        Glide.with(this)
            .load("https://img.youtube.com/vi/${video.videoId}/hqdefault.jpg")
            .placeholder(R.drawable.video_placeholder)
            .error(R.drawable.video_placeholder)
            .into(card.findViewById<ImageView>(R.id.ivThumbnail))

        card.setOnClickListener {
            if (isClaimed) {
                // A claimed video only shows a long toast and never reopens the player.
                Toast.makeText(this, "✓ You already earned CP for this video!", Toast.LENGTH_LONG).show()
            } else {
                // The player gets the internal id under "video_id" and the YouTube id under
                // "youtube_id", along with points and the required watch seconds under
                // "watch_duration".
                val intent = Intent(this, YouTubePlayerActivity::class.java).apply {
                    putExtra("video_id", video.id)
                    putExtra("title", video.title)
                    putExtra("youtube_id", video.videoId)
                    putExtra("points", video.points)
                    putExtra("watch_duration", video.watchSeconds)
                }
                startActivity(intent)
            }
        }
        return card
    }
}
