/*
 * Plays a video inside a WebView and lets the user claim CP points once they have watched it for a
 * required number of seconds, then lists other videos to open next. Intent extras give the movie,
 * its points and the watch duration. A delayed callback after the page loads marks the video ready
 * and starts a main-thread timer that polls every 500 ms until the duration is reached, and
 * pausing the screen discards the progress. A per-movie SharedPreferences flag,
 * "claimed_movie_<id>", is shared by the player, the claim flow and the next-video list so that a
 * claimed video stays marked as claimed. Claiming posts a reward request and updates the stored
 * balance and flag from the response.
 */
package com.galvitec.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.MovieTrailer
import com.galvitec.app.models.RewardRequest
import com.galvitec.app.models.RewardResponse
import com.galvitec.app.models.WalletBalance
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WebViewPlayerActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvWatchDuration: TextView
    private lateinit var btnClaim: TextView
    private lateinit var tvCheckmark: TextView
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvWatchStatus: TextView
    private lateinit var rvNextVideos: RecyclerView
    private lateinit var shimmerNextVideos: ShimmerFrameLayout

    /**
     * Read from the "user_id" preference in checkIfAlreadyClaimed; 0 means no user, and loadUserCP
     * skips the network call in that case.
     */
    private var userId: Int = 0
    private var currentMovieId: Int = 0
    private var currentMovieTitle: String = ""
    private var currentMovieVideoId: String = ""
    private var currentMoviePoints: Int = 0
    /**
     * Required watch time in seconds, taken from the "watch_duration" extra, which falls back to
     * 30.
     */
    private var currentWatchDuration: Int = 30
    private var userCP: Int = 0
    /**
     * True once the claim flag for this movie is stored or the server confirms the claim; it
     * blocks the timer, enableClaimButton and claimReward.
     */
    private var isClaimed: Boolean = false
    /**
     * Set as soon as the watch threshold is reached, before the user taps Claim, so
     * enableClaimButton acts once and resetTimer cannot wipe a finished watch.
     */
    private var hasRewardBeenGiven: Boolean = false
    private var timerStarted: Boolean = false
    /**
     * Wall-clock start of the current watch in epoch milliseconds; elapsedSeconds is derived from
     * it rather than counted tick by tick.
     */
    private var watchStartTime: Long = 0
    private var elapsedSeconds: Int = 0

    /**
     * Bound to the main looper so the timer, the post-load delay and their view updates all run on
     * the UI thread; onDestroy clears every callback posted here.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("CinemaxPrefs", Context.MODE_PRIVATE)
    }

    /**
     * Set only after the page has finished loading plus a 2 s delay; the timer neither starts nor
     * advances while it is false.
     */
    private var isVideoReady = false
    /**
     * Cleared in onPause and set in onResume, so the timer stops updating while the screen is
     * hidden.
     */
    private var isPageVisible = true

    private val nextVideosList = mutableListOf<MovieTrailer>()

    /**
     * Polls every 500 ms. While any guard fails, such as the page being hidden, it keeps
     * rescheduling itself without touching the UI. Once the threshold is reached it calls
     * enableClaimButton and stops rescheduling, which ends the loop.
     */
    private val watchTimerRunnable = object : Runnable {
        override fun run() {
            if (timerStarted && !isClaimed && !hasRewardBeenGiven && isPageVisible && isVideoReady) {
                // Integer division truncates, so with a 30 s duration and 12.4 s since
                // watchStartTime, elapsedSeconds is 12 and the status shows 18 remaining.
                elapsedSeconds = ((System.currentTimeMillis() - watchStartTime) / 1000).toInt()

                if (elapsedSeconds >= currentWatchDuration && !hasRewardBeenGiven) {
                    enableClaimButton()
                } else {
                    val remaining = currentWatchDuration - elapsedSeconds
                    if (remaining > 0) {
                        tvWatchStatus.text = "⏱️ Watch ${remaining} more seconds to earn ${currentMoviePoints} CP"
                    }
                    handler.postDelayed(this, 500)
                }
            } else {
                handler.postDelayed(this, 500)
            }
        }
    }

    /**
     * The calls run in order because getIntentData must fill currentMovieId and the points before
     * checkIfAlreadyClaimed builds its preference key and status text, and setupWebView needs the
     * video id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview_player)

        initViews()
        getIntentData()
        loadUserCP()
        checkIfAlreadyClaimed()
        setupBackButton()
        setupWebView()
        loadNextVideos()
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvPoints = findViewById(R.id.tvPoints)
        tvWatchDuration = findViewById(R.id.tvWatchDuration)
        btnClaim = findViewById(R.id.btnClaim)
        tvCheckmark = findViewById(R.id.tvCheckmark)
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        tvWatchStatus = findViewById(R.id.tvWatchStatus)
        rvNextVideos = findViewById(R.id.rvNextVideos)
        shimmerNextVideos = findViewById(R.id.shimmerNextVideos)
    }

    private fun getIntentData() {
        currentMovieId = intent.getIntExtra("movie_id", 0)
        // Missing extras fall back to a "Movie" title, an empty video id (which setupWebView
        // treats as unavailable), 10 points and 30 seconds.
        currentMovieTitle = intent.getStringExtra("movie_title") ?: "Movie"
        currentMovieVideoId = intent.getStringExtra("movie_video_id") ?: ""
        currentMoviePoints = intent.getIntExtra("movie_points", 10)
        currentWatchDuration = intent.getIntExtra("watch_duration", 30)

        tvTitle.text = currentMovieTitle
        tvPoints.text = "$currentMoviePoints CP"
        tvWatchDuration.text = "⏱️ Watch ${formatWatchTime(currentWatchDuration)}"
    }

    /**
     * Splits a second count into hours, minutes and seconds and omits leading zero units, so 3725
     * gives "1h 2m 5s", 90 gives "1m 30s" and 45 gives "45s".
     */
    private fun formatWatchTime(seconds: Int): String {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60

        return if (hours > 0) {
            "${hours}h ${minutes}m ${secs}s"
        } else if (minutes > 0) {
            "${minutes}m ${secs}s"
        } else {
            "${secs}s"
        }
    }

    /**
     * Reads the user id and this movie's claim flag and sets the claim controls to match. It runs
     * again in onResume so that a claim stored while the screen was away is picked up. When a
     * reward is already pending (hasRewardBeenGiven) and not yet claimed, neither branch runs and
     * the enabled Claim button is left as it is.
     */
    private fun checkIfAlreadyClaimed() {
        userId = prefs.getInt("user_id", 0)
        isClaimed = prefs.getBoolean("claimed_movie_$currentMovieId", false)

        if (isClaimed) {
            btnClaim.visibility = View.GONE
            tvCheckmark.visibility = View.VISIBLE
            tvWatchStatus.text = "✓ Already claimed - You earned $currentMoviePoints CP"
        } else if (!hasRewardBeenGiven) {
            // Before the watch threshold is reached the button is shown but disabled; only
            // enableClaimButton enables it and attaches the click listener.
            btnClaim.visibility = View.VISIBLE
            btnClaim.text = "Watch to Claim"
            btnClaim.isEnabled = false
            tvCheckmark.visibility = View.GONE
            tvWatchStatus.text = "🎬 Loading video..."
        }
    }

    /**
     * Fetches the wallet balance for userId and caches it as "cp_balance". On a network failure it
     * falls back to the cached value, while an unsuccessful response leaves userCP unchanged.
     */
    private fun loadUserCP() {
        if (userId == 0) return

        RetrofitClient.instance.getWalletBalance(userId).enqueue(object : Callback<ApiResponse<WalletBalance>> {
            override fun onResponse(call: Call<ApiResponse<WalletBalance>>, response: Response<ApiResponse<WalletBalance>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    userCP = response.body()?.data?.balance ?: 0
                    prefs.edit().putInt("cp_balance", userCP).apply()
                }
            }

            override fun onFailure(call: Call<ApiResponse<WalletBalance>>, t: Throwable) {
                userCP = prefs.getInt("cp_balance", 0)
            }
        })
    }

    private fun setupBackButton() {
        btnBack.setOnClickListener {
            finish()
        }
    }

    // ✅ Shimmer dikhane ka method
    private fun showNextVideosShimmer() {
        shimmerNextVideos.visibility = View.VISIBLE
        shimmerNextVideos.startShimmer()
        rvNextVideos.visibility = View.GONE
    }

    // ✅ Shimmer chupane ka method
    private fun hideNextVideosShimmer() {
        shimmerNextVideos.visibility = View.GONE
        shimmerNextVideos.stopShimmer()
        rvNextVideos.visibility = View.VISIBLE
    }

    /**
     * Shows the shimmer while random movies are fetched. On success the list is rebuilt without
     * the current movie and bound to the RecyclerView. The shimmer is hidden whether the request
     * succeeds, is rejected or fails.
     */
    private fun loadNextVideos() {
        showNextVideosShimmer() // ✅ Shimmer dikhao
        RetrofitClient.instance.getRandomMovies().enqueue(object : Callback<ApiResponse<List<MovieTrailer>>> {
            override fun onResponse(call: Call<ApiResponse<List<MovieTrailer>>>, response: Response<ApiResponse<List<MovieTrailer>>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    val movies = response.body()?.data ?: emptyList()
                    nextVideosList.clear()
                    // Removes the movie being played, so with ids [4, 7, 9] and currentMovieId 7
                    // the list shows 4 and 9.
                    nextVideosList.addAll(movies.filter { it.id != currentMovieId })
                    setupNextVideosAdapter()
                }
                hideNextVideosShimmer() // ✅ Shimmer chupao
            }

            override fun onFailure(call: Call<ApiResponse<List<MovieTrailer>>>, t: Throwable) {
                hideNextVideosShimmer() // ✅ Error par bhi chupao
            }
        })
    }

    /**
     * Called on every successful load; it sets a new layout manager and adapter over the shared
     * nextVideosList.
     */
    private fun setupNextVideosAdapter() {
        rvNextVideos.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvNextVideos.adapter = NextVideoAdapter(nextVideosList)
    }

    /**
     * An inner class so that bind can use the activity's prefs and formatWatchTime.
     */
    inner class NextVideoAdapter(private val videos: List<MovieTrailer>) :
        RecyclerView.Adapter<NextVideoAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_next_video, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(videos[position])
        }

        override fun getItemCount(): Int = videos.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivThumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)
            private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val tvDuration: TextView = itemView.findViewById(R.id.tvDuration)
            private val tvCheckmark: TextView = itemView.findViewById(R.id.tvCheckmark)

            /**
             * Shows the title, the duration and a YouTube thumbnail built from videoId. Either the
             * points or the checkmark is visible, depending on the stored claim flag.
             */
            fun bind(movie: MovieTrailer) {
                tvTitle.text = movie.title
                tvDuration.text = formatWatchTime(movie.watchSeconds)

                // The flag is read once when the row is bound, so the row and its click handler
                // keep the state from bind time until the row is rebound.
                val isMovieClaimed = prefs.getBoolean("claimed_movie_${movie.id}", false)

                Glide.with(itemView.context)
                    .load("https://img.youtube.com/vi/${movie.videoId}/hqdefault.jpg")
                    .placeholder(R.drawable.video_placeholder)
                    .error(R.drawable.video_placeholder)
                    .into(ivThumbnail)

                // Both views are set explicitly in each branch because recycled rows keep the
                // visibility of the item they showed before.
                if (isMovieClaimed) {
                    tvPoints.visibility = View.GONE
                    tvCheckmark.visibility = View.VISIBLE
                } else {
                    tvPoints.text = "${movie.points} CP"
                    tvPoints.visibility = View.VISIBLE
                    tvCheckmark.visibility = View.GONE
                }

                // For an unclaimed video, this opens a new player with the same extras that
                // getIntentData reads and finishes the current screen when the row's context is an
                // AppCompatActivity. A claimed video only shows a toast.
                itemView.setOnClickListener {
                    if (isMovieClaimed) {
                        Toast.makeText(itemView.context, "✓ You already earned CP for this video!", Toast.LENGTH_LONG).show()
                    } else {
                        val intent = Intent(itemView.context, WebViewPlayerActivity::class.java).apply {
                            putExtra("movie_id", movie.id)
                            putExtra("movie_title", movie.title)
                            putExtra("movie_video_id", movie.videoId)
                            putExtra("movie_points", movie.points)
                            putExtra("watch_duration", movie.watchSeconds)
                        }
                        itemView.context.startActivity(intent)

                        if (itemView.context is AppCompatActivity) {
                            (itemView.context as AppCompatActivity).finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the timer only once per watch, after the page is ready and while no claim or pending
     * reward exists. The stored flag is read again here so that a claim stored elsewhere is
     * caught. If that flag is set, the screen switches to the claimed state instead.
     */
    private fun startWatchingTimer() {
        val stillNotClaimed = !prefs.getBoolean("claimed_movie_$currentMovieId", false)

        if (!timerStarted && !hasRewardBeenGiven && !isClaimed && !isVideoPlaying && isVideoReady && stillNotClaimed) {
            isVideoPlaying = true
            timerStarted = true
            watchStartTime = System.currentTimeMillis()
            // Posting the runnable starts its 500 ms polling loop; watchStartTime has just been
            // set, so elapsed time counts from this moment.
            handler.post(watchTimerRunnable)
            tvWatchStatus.text = "🎬 Watching... Need ${formatWatchTime(currentWatchDuration)} to earn ${currentMoviePoints} CP"
        } else if (!stillNotClaimed) {
            runOnUiThread {
                btnClaim.visibility = View.GONE
                tvCheckmark.visibility = View.VISIBLE
                tvWatchStatus.text = "✓ Already claimed - You earned $currentMoviePoints CP"
                isClaimed = true
            }
        }
    }

    /**
     * Declared here but read in startWatchingTimer above, which Kotlin allows for members. Only
     * resetTimer clears it, which lets a later startWatchingTimer call begin a new watch.
     */
    private var isVideoPlaying = false

    /**
     * Runs from onPause. Progress is discarded only for a watch still in progress; once the
     * threshold sets hasRewardBeenGiven, leaving the screen keeps the earned claim.
     */
    private fun resetTimer() {
        if (timerStarted && !hasRewardBeenGiven && !isClaimed) {
            timerStarted = false
            isVideoPlaying = false
            elapsedSeconds = 0
            tvWatchStatus.text = "🔄 You left the video. Watch again for ${formatWatchTime(currentWatchDuration)} to earn ${currentMoviePoints} CP"
            Toast.makeText(this, "Timer reset! You need to watch the full video again.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Configures JavaScript, DOM storage, zoom and autoplay without a user gesture, then loads the
     * player page with the video id as a query parameter. An empty id or any exception while
     * setting up ends in an error status instead of a load.
     */
    private fun setupWebView() {
        try {
            if (currentMovieVideoId.isEmpty()) {
                progressBar.visibility = View.GONE
                tvWatchStatus.text = "❌ Video not available"
                Toast.makeText(this, "Video not available", Toast.LENGTH_SHORT).show()
                return
            }

            val webSettings: WebSettings = webView.settings
            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            webSettings.loadWithOverviewMode = true
            webSettings.useWideViewPort = true
            webSettings.setSupportZoom(true)
            webSettings.builtInZoomControls = true
            webSettings.displayZoomControls = false
            // Lets the embedded player start without a tap, so playback can begin when the page
            // loads.
            webSettings.mediaPlaybackRequiresUserGesture = false
            webSettings.allowFileAccess = true
            webSettings.allowContentAccess = true
            webSettings.cacheMode = WebSettings.LOAD_DEFAULT

            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // The bar stays visible at every progress value below 100 and is hidden only
                    // at 100.
                    if (newProgress == 100) {
                        progressBar.visibility = View.GONE
                    } else {
                        progressBar.visibility = View.VISIBLE
                    }
                }
            }

            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    progressBar.visibility = View.GONE

                    // The timer does not start when the page finishes loading; it waits a further
                    // 2 s before marking the video ready. startWatchingTimer's guards stop a
                    // second start if the page finishes more than once.
                    handler.postDelayed({
                        isVideoReady = true
                        startWatchingTimer()
                    }, 2000)

                    tvWatchStatus.text = "⏳ Video loading, please wait..."
                }

                // Returning false lets the WebView load every navigation itself instead of handing
                // it to another app.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    return false
                }

                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    progressBar.visibility = View.GONE
                    tvWatchStatus.text = "❌ Error loading video"
                    Toast.makeText(this@WebViewPlayerActivity, "Video error: $description", Toast.LENGTH_SHORT).show()
                }
            }

            val playerUrl = "https://player.example/youtube_player.html?video_id=$currentMovieVideoId"
            webView.loadUrl(playerUrl)

        } catch (e: Exception) {
            e.printStackTrace()
            progressBar.visibility = View.GONE
            tvWatchStatus.text = "❌ Failed to load video player"
            Toast.makeText(this, "Please restart the app", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Runs once per screen when the threshold is reached. It sets hasRewardBeenGiven before
     * updating the UI so the timer's next check cannot enable the button twice, and it attaches
     * the claim click listener only at this point.
     */
    private fun enableClaimButton() {
        if (hasRewardBeenGiven || isClaimed) return

        hasRewardBeenGiven = true
        runOnUiThread {
            btnClaim.isEnabled = true
            btnClaim.text = "Claim $currentMoviePoints CP"
            btnClaim.setOnClickListener {
                claimReward()
            }
            tvWatchStatus.text = "🎉 You earned ${currentMoviePoints} CP! Tap Claim to add to your wallet."
            tvWatchStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_light))

            Snackbar.make(
                findViewById(android.R.id.content),
                "✓ You watched the video! Tap 'Claim' to earn ${currentMoviePoints} CP.",
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Disables the button while the request is in flight so repeated taps cannot send duplicate
     * requests. A successful response stores the new balance and the claim flag. The "Already
     * claimed" error is handled as a claim, and any other failure re-enables the button for
     * another try.
     */
    private fun claimReward() {
        if (isClaimed) {
            Toast.makeText(this, "Reward already claimed!", Toast.LENGTH_SHORT).show()
            return
        }

        btnClaim.isEnabled = false
        btnClaim.text = "Claiming..."

        val rewardRequest = RewardRequest(userId, "movie", currentMovieId, currentMoviePoints)
        RetrofitClient.instance.rewardPoints(rewardRequest).enqueue(object : Callback<ApiResponse<RewardResponse>> {
            override fun onResponse(call: Call<ApiResponse<RewardResponse>>, response: Response<ApiResponse<RewardResponse>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    // The cached balance is replaced by the server's new_balance, or by 0 if the
                    // body has no data.
                    userCP = response.body()?.data?.new_balance ?: 0
                    prefs.edit().putInt("cp_balance", userCP).apply()

                    prefs.edit().putBoolean("claimed_movie_$currentMovieId", true).apply()

                    isClaimed = true
                    hasRewardBeenGiven = true

                    runOnUiThread {
                        btnClaim.visibility = View.GONE
                        tvCheckmark.visibility = View.VISIBLE
                        tvWatchStatus.text = "✓ Claimed! +$currentMoviePoints CP added to your wallet"
                        Snackbar.make(findViewById(android.R.id.content), "⭐ You earned ${currentMoviePoints} CP!", Snackbar.LENGTH_LONG)
                            .setBackgroundTint(ContextCompat.getColor(this@WebViewPlayerActivity, android.R.color.holo_green_dark))
                            .setTextColor(ContextCompat.getColor(this@WebViewPlayerActivity, android.R.color.white))
                            .show()
                    }
                } else {
                    // Reads the "message" field from a JSON error body. An empty body, invalid
                    // JSON or a missing field all give an empty string, which falls through to the
                    // generic failure branch.
                    val errorMessage = try {
                        val errorBody = response.errorBody()?.string()
                        if (!errorBody.isNullOrEmpty()) {
                            val json = JSONObject(errorBody)
                            json.optString("message", "")
                        } else {
                            ""
                        }
                    } catch (e: Exception) {
                        ""
                    }

                    // A case-insensitive substring match on the server message, which marks the
                    // movie as claimed locally without changing the stored balance.
                    if (errorMessage.contains("Already claimed", ignoreCase = true)) {
                        prefs.edit().putBoolean("claimed_movie_$currentMovieId", true).apply()

                        runOnUiThread {
                            btnClaim.visibility = View.GONE
                            tvCheckmark.visibility = View.VISIBLE
                            tvWatchStatus.text = "✓ You already earned these points previously!"
                            Toast.makeText(
                                this@WebViewPlayerActivity,
                                "✓ You already earned ${currentMoviePoints} CP for this video before!",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        // These flags are set after the UI block is queued, and both stay true, so
                        // the timer and the claim flow remain disabled for this movie.
                        isClaimed = true
                        hasRewardBeenGiven = true
                    } else {
                        runOnUiThread {
                            btnClaim.isEnabled = true
                            btnClaim.text = "Claim $currentMoviePoints CP"
                            Toast.makeText(this@WebViewPlayerActivity, "Failed: $errorMessage", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ApiResponse<RewardResponse>>, t: Throwable) {
                runOnUiThread {
                    btnClaim.isEnabled = true
                    btnClaim.text = "Claim $currentMoviePoints CP"
                    Toast.makeText(this@WebViewPlayerActivity, "Connection failed: ${t.message}", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Hiding the screen pauses the timer's checks and discards an unfinished watch, so the
     * required seconds must be watched in one visible stretch.
     */
    override fun onPause() {
        super.onPause()
        isPageVisible = false
        resetTimer()
    }

    /**
     * Refreshes the balance and the claim state. If the video was already loaded and no watch is
     * running, it starts a new watch from zero, since onPause reset the previous one.
     */
    override fun onResume() {
        super.onResume()
        isPageVisible = true
        loadUserCP()
        checkIfAlreadyClaimed()

        if (!isClaimed && !hasRewardBeenGiven && !timerStarted && isVideoReady) {
            // A null URL means the WebView never loaded a page, for example when the video id was
            // empty, so there is nothing to time.
            if (webView.url != null) {
                elapsedSeconds = 0
                watchStartTime = System.currentTimeMillis()
                startWatchingTimer()
            }
        }
    }

    /**
     * Removing every handler callback stops both the timer loop and a pending 2 s ready callback
     * from touching views after destruction. Errors during WebView teardown are ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        try {
            webView.settings.javaScriptEnabled = false
            webView.removeAllViews()
            webView.destroy()
        } catch (e: Exception) {}
    }
}
