/*
 * Plays one song in an embedded web player and lets the user earn points once they have listened
 * for a set number of seconds, then claim those points from the server. onCreate reads the track
 * from the intent extras, sets up the views, the web player and a list of up to five other songs.
 * The claim button runs in stages: the first tap starts a timer, the polling runnable enables
 * claiming once enough time has passed, and claimReward posts the request. A per-song flag in
 * shared preferences marks a song as claimed. That flag closes this screen on entry, hides the
 * button and puts checkmarks in the next-songs rows.
 */
package com.galvitec.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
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
import com.galvitec.app.models.MusicRewardRequest
import com.galvitec.app.models.MusicTrack
import com.galvitec.app.models.RewardResponse
import com.facebook.shimmer.ShimmerFrameLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds the listening state in plain fields that the click listener, the polling runnable and the
 * lifecycle callbacks all read and change on the main looper.
 */
class MusicPlayerActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvArtist: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvWatchDuration: TextView
    private lateinit var btnClaim: TextView
    private lateinit var tvCheckmark: TextView
    private lateinit var tvWatchStatus: TextView
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var shimmerNextSongs: ShimmerFrameLayout
    private lateinit var rvNextSongs: RecyclerView

    private var musicId: Int = 0
    private var musicTitle: String = ""
    private var musicArtist: String = ""
    private var musicAudioUrl: String = ""
    private var musicPoints: Int = 0
    /**
     * Seconds of listening needed before claiming; replaced by the intent extra, which defaults to
     * 30.
     */
    private var watchDuration: Int = 30

    /**
     * True once the server has accepted the claim or the stored flag says so; it stops both the
     * timer and further claims.
     */
    private var isClaimed = false
    /**
     * Sent in the reward request; stays 0 when no user id is stored.
     */
    private var userId: Int = 0

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Wall-clock start of the current listening run; each start resets it, so time from an earlier
     * paused run is not carried over.
     */
    private var watchStartTime: Long = 0
    private var elapsedSeconds = 0
    /**
     * Means the listening goal was reached and the points can now be claimed, not that the server
     * has granted them.
     */
    private var hasRewardBeenGiven = false
    /**
     * True only while a listening run is active; onPause and enableClaimButton clear it, which
     * makes the runnable idle.
     */
    private var timerStarted = false

    /**
     * Shared with the adapter rows, which read the same claimed_music_<id> keys.
     */
    private val prefs by lazy { getSharedPreferences("CinemaxPrefs", Context.MODE_PRIVATE) }

    /**
     * Cleared in onPause and set again in onResume; the runnable skips counting while it is false.
     */
    private var isPageVisible = true
    private var nextSongsAdapter: NextSongsAdapter? = null
    /**
     * The adapter keeps a reference to this same list, so the clear-and-add in loadNextSongs is
     * what the rows show.
     */
    private var nextSongsList = mutableListOf<MusicTrack>()

    /**
     * Order matters: the views must be found before getIntentData and the later setup calls write
     * to them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        musicId = intent.getIntExtra("music_id", 0)

        // Checked before setContentView, so a claimed song closes without inflating any layout.
        val alreadyClaimed = prefs.getBoolean("claimed_music_$musicId", false)
        if (alreadyClaimed) {
            Toast.makeText(this, "You already earned CP for this song.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        setContentView(R.layout.activity_music_player)
        initViews()
        getIntentData()
        checkIfAlreadyClaimed()
        setupBackButton()
        setupWebView()
        loadNextSongs()

        // The first tap only starts a run and disables the button. enableClaimButton later
        // replaces this listener with one that calls claimReward directly.
        btnClaim.setOnClickListener {
            if (!timerStarted && !hasRewardBeenGiven && !isClaimed) {
                startWatchingTimer()
                btnClaim.text = "Listening..."
                btnClaim.isEnabled = false
            } else if (hasRewardBeenGiven && !isClaimed) {
                claimReward()
            }
        }
    }

    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        tvArtist = findViewById(R.id.tvArtist)
        tvPoints = findViewById(R.id.tvPoints)
        tvWatchDuration = findViewById(R.id.tvWatchDuration)
        btnClaim = findViewById(R.id.btnClaim)
        tvCheckmark = findViewById(R.id.tvCheckmark)
        tvWatchStatus = findViewById(R.id.tvWatchStatus)
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        shimmerNextSongs = findViewById(R.id.shimmerNextSongs)
        rvNextSongs = findViewById(R.id.rvNextSongs)
    }

    /**
     * Missing extras fall back to placeholder text, an empty audio id (which setupWebView treats
     * as unavailable), 10 points and 30 seconds.
     */
    private fun getIntentData() {
        musicTitle = intent.getStringExtra("title") ?: "Song"
        musicArtist = intent.getStringExtra("artist") ?: "Artist"
        musicAudioUrl = intent.getStringExtra("audio_url") ?: ""
        musicPoints = intent.getIntExtra("points", 10)
        watchDuration = intent.getIntExtra("watch_duration", 30)

        tvTitle.text = musicTitle
        tvArtist.text = musicArtist
        tvPoints.text = "$musicPoints CP"
        tvWatchDuration.text = formatWatchTime(watchDuration)
    }

    /**
     * Splits whole seconds into minutes and seconds, for example 90 gives "1m 30s", 60 gives "1m
     * 0s" and 45 gives "45s".
     */
    private fun formatWatchTime(seconds: Int): String {
        val mins = seconds / 60
        val secs = seconds % 60
        return if (mins > 0) "${mins}m ${secs}s" else "${secs}s"
    }

    /**
     * Loads the user id for the reward request and sets the button, checkmark and status text from
     * the stored claimed flag for this song.
     */
    private fun checkIfAlreadyClaimed() {
        userId = prefs.getInt("user_id", 0)
        isClaimed = prefs.getBoolean("claimed_music_$musicId", false)

        if (isClaimed) {
            btnClaim.visibility = View.GONE
            tvCheckmark.visibility = View.VISIBLE
            tvWatchStatus.text = "✓ Already claimed - You earned $musicPoints CP"
        } else {
            btnClaim.visibility = View.VISIBLE
            btnClaim.text = "Start Listening"
            btnClaim.isEnabled = true
            tvCheckmark.visibility = View.GONE
            tvWatchStatus.text = "🎵 Load the song above, then tap 'Start Listening' to earn CP"
        }
    }

    private fun setupBackButton() {
        btnBack.setOnClickListener { finish() }
    }

    /**
     * Fetches trending tracks and keeps at most five that are not the current song. On an
     * unsuccessful response or a failure the shimmer is still hidden, and the list stays empty.
     */
    private fun loadNextSongs() {
        showNextSongsShimmer()

        RetrofitClient.instance.getTrendingMusic().enqueue(object : Callback<ApiResponse<List<MusicTrack>>> {
            override fun onResponse(call: Call<ApiResponse<List<MusicTrack>>>, response: Response<ApiResponse<List<MusicTrack>>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    val allSongs = response.body()?.data ?: emptyList()
                    // For example, with seven tracks where one has the current id, six remain and
                    // the first five are kept in server order.
                    val otherSongs = allSongs.filter { it.id != musicId }.take(5)
                    nextSongsList.clear()
                    nextSongsList.addAll(otherSongs)
                    setupNextSongsAdapter()
                    hideNextSongsShimmer()
                } else {
                    hideNextSongsShimmer()
                }
            }
            override fun onFailure(call: Call<ApiResponse<List<MusicTrack>>>, t: Throwable) {
                hideNextSongsShimmer()
            }
        })
    }

    private fun showNextSongsShimmer() {
        shimmerNextSongs.visibility = View.VISIBLE
        shimmerNextSongs.startShimmer()
        rvNextSongs.visibility = View.GONE
    }

    private fun hideNextSongsShimmer() {
        shimmerNextSongs.visibility = View.GONE
        shimmerNextSongs.stopShimmer()
        rvNextSongs.visibility = View.VISIBLE
    }

    /**
     * Tapping a row opens a new player for that track with the same extras this screen reads, and
     * closes this one. If that track is already claimed, the new screen closes at once with a
     * toast.
     */
    private fun setupNextSongsAdapter() {
        nextSongsAdapter = NextSongsAdapter(
            songs = nextSongsList,
            onItemClick = { track ->
                val intent = Intent(this, MusicPlayerActivity::class.java).apply {
                    putExtra("music_id", track.id)
                    putExtra("title", track.title)
                    putExtra("artist", track.artist)
                    putExtra("audio_url", track.audio_url)
                    putExtra("points", track.points)
                    putExtra("watch_duration", track.watch_seconds)
                }
                startActivity(intent)
                finish()
            }
        )
        rvNextSongs.adapter = nextSongsAdapter
        rvNextSongs.layoutManager = LinearLayoutManager(this)
    }

    /**
     * An empty audio id stops here before any web settings are applied or a page is loaded. The
     * claim button still stays available.
     */
    private fun setupWebView() {
        if (musicAudioUrl.isEmpty()) {
            progressBar.visibility = View.GONE
            tvWatchStatus.text = "❌ Music not available"
            Toast.makeText(this, "Music not available", Toast.LENGTH_SHORT).show()
            return
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            // Lets the embedded player start audio without a tap inside the page.
            mediaPlaybackRequiresUserGesture = false
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Shows the bar for any partial progress and hides it only at 100.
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
                tvWatchStatus.text = "🎵 Music loaded! Play the song above, then tap 'Start Listening'"
            }
            // Returning false keeps every navigation inside this WebView instead of handing it to
            // another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return false
            }
        }

        // The audio extra is appended as a path to the embed page, so it must be the service's
        // track path rather than a full URL.
        val embedUrl = "https://audiomack.com/embed/$musicAudioUrl"
        webView.loadUrl(embedUrl)
    }

    /**
     * Starts a fresh run: the guard blocks a second start, and a run after a pause counts again
     * from zero.
     */
    private fun startWatchingTimer() {
        if (timerStarted || hasRewardBeenGiven || isClaimed) return

        timerStarted = true
        watchStartTime = System.currentTimeMillis()
        handler.post(watchTimerRunnable)
        tvWatchStatus.text = "🎧 Timer started! Listen for ${formatWatchTime(watchDuration)} seconds to earn $musicPoints CP"
    }

    // Polls every 500 ms; counts listening time only while the timer runs and the page is visible
    private val watchTimerRunnable = object : Runnable {
        override fun run() {
            if (!timerStarted || isClaimed || hasRewardBeenGiven || !isPageVisible) {
                handler.postDelayed(this, 500)
                return
            }

            // Whole seconds, truncated. With a 30-second goal, a tick at 29.9 s gives 29 and shows
            // "1 more seconds", and the first tick at 30.0 s or later enables claiming.
            elapsedSeconds = ((System.currentTimeMillis() - watchStartTime) / 1000).toInt()

            // Once this branch runs the runnable does not post itself again, so polling stops for
            // good. A goal of 0 or less passes on the first tick.
            if (elapsedSeconds >= watchDuration && !hasRewardBeenGiven) {
                enableClaimButton()
            } else {
                val remaining = watchDuration - elapsedSeconds
                if (remaining > 0) {
                    tvWatchStatus.text = "🎧 Listen $remaining more seconds to earn $musicPoints CP"
                }
                // Keeps polling every 500 ms while the goal is not reached. When remaining is 0 or
                // less the status text is left unchanged.
                handler.postDelayed(this, 500)
            }
        }
    }

    /**
     * Marks the goal as reached and ends the run, so onPause no longer resets the button. The new
     * click listener goes straight to claimReward.
     */
    private fun enableClaimButton() {
        if (isClaimed || hasRewardBeenGiven) return

        hasRewardBeenGiven = true
        timerStarted = false

        runOnUiThread {
            btnClaim.isEnabled = true
            btnClaim.text = "Claim $musicPoints CP"
            btnClaim.setOnClickListener { claimReward() }
            tvWatchStatus.text = "🎉 You earned $musicPoints CP! Tap Claim to add to your wallet."
            tvWatchStatus.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_light))
        }
    }

    /**
     * Disables the button while the request is in flight so a second tap cannot send another
     * claim.
     */
    private fun claimReward() {
        if (isClaimed) return

        btnClaim.text = "Claiming..."
        btnClaim.isEnabled = false

        val request = MusicRewardRequest(userId, musicId, musicPoints)

        RetrofitClient.instance.rewardMusicPoints(request).enqueue(object : Callback<ApiResponse<RewardResponse>> {
            override fun onResponse(call: Call<ApiResponse<RewardResponse>>, response: Response<ApiResponse<RewardResponse>>) {
                // On success the flag is stored before the screen closes, so reopening this song
                // or seeing it in a list shows it as claimed. The adapter refresh updates row
                // checkmarks from the flags.
                if (response.isSuccessful && response.body()?.success == true) {
                    prefs.edit().putBoolean("claimed_music_$musicId", true).apply()
                    isClaimed = true
                    nextSongsAdapter?.notifyDataSetChanged()
                    runOnUiThread {
                        btnClaim.visibility = View.GONE
                        tvCheckmark.visibility = View.VISIBLE
                        tvWatchStatus.text = "✓ Claimed! +$musicPoints CP added"
                        Toast.makeText(this@MusicPlayerActivity, "You earned $musicPoints CP!", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                } else {
                    // Prefers the error field of a parsed body, then the raw error body text, then
                    // a fixed fallback message.
                    val error = response.body()?.error ?: response.errorBody()?.string() ?: "Unknown error"
                    runOnUiThread {
                        // A rejected claim puts the button back, and hasRewardBeenGiven stays set,
                        // so the user can retry without listening again.
                        btnClaim.text = "Claim $musicPoints CP"
                        btnClaim.isEnabled = true
                        Toast.makeText(this@MusicPlayerActivity, "Failed: $error", Toast.LENGTH_LONG).show()
                    }
                }
            }
            override fun onFailure(call: Call<ApiResponse<RewardResponse>>, t: Throwable) {
                runOnUiThread {
                    btnClaim.text = "Claim $musicPoints CP"
                    btnClaim.isEnabled = true
                    Toast.makeText(this@MusicPlayerActivity, "Connection failed: ${t.message}", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Leaving the screen cancels an unfinished run rather than pausing it. For example, after 20
     * of 30 seconds the user must tap again and listen the full 30 seconds.
     */
    override fun onPause() {
        super.onPause()
        isPageVisible = false
        if (timerStarted && !hasRewardBeenGiven && !isClaimed) {
            timerStarted = false
            btnClaim.text = "Start Listening"
            btnClaim.isEnabled = true
            tvWatchStatus.text = "🔄 Timer paused. Come back and tap 'Start Listening' again"
        }
    }

    /**
     * Only restores visibility. A run cancelled in onPause stays stopped until the button is
     * tapped again.
     */
    override fun onResume() {
        super.onResume()
        isPageVisible = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the polling runnable, which otherwise keeps posting itself every 500 ms for as
        // long as the screen exists.
        handler.removeCallbacksAndMessages(null)
        // Views are never set up when onCreate finishes early for an already claimed song
        if (::webView.isInitialized) {
            webView.destroy()
        }
    }

    /**
     * Inner so each row can read the activity's shared preferences to decide whether to show
     * points or a checkmark.
     */
    inner class NextSongsAdapter(
        private val songs: List<MusicTrack>,
        private val onItemClick: (MusicTrack) -> Unit
    ) : RecyclerView.Adapter<NextSongsAdapter.NextSongViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NextSongViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_next_song, parent, false)
            return NextSongViewHolder(view)
        }

        override fun onBindViewHolder(holder: NextSongViewHolder, position: Int) {
            holder.bind(songs[position])
        }

        override fun getItemCount(): Int = songs.size

        inner class NextSongViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivCover: ImageView = itemView.findViewById(R.id.ivCover)
            private val ivMusicIcon: TextView = itemView.findViewById(R.id.ivMusicIcon)
            private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            private val tvArtist: TextView = itemView.findViewById(R.id.tvArtist)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val tvDuration: TextView = itemView.findViewById(R.id.tvDuration)
            private val tvCheckmark: TextView = itemView.findViewById(R.id.tvCheckmark)

            /**
             * Each branch sets visibility both ways, because recycled holders keep the state left
             * by the row they showed before.
             */
            fun bind(track: MusicTrack) {
                tvTitle.text = track.title
                tvArtist.text = track.artist
                tvPoints.text = "${track.points} CP"
                tvDuration.text = track.getFormattedWatchTime()

                val coverUrl = track.cover_image
                // A null or empty cover URL shows the text icon instead of loading an image. A URL
                // that fails to load shows the placeholder drawable.
                if (!coverUrl.isNullOrEmpty()) {
                    ivCover.visibility = View.VISIBLE
                    ivMusicIcon.visibility = View.GONE
                    Glide.with(itemView.context)
                        .load(coverUrl)
                        .placeholder(R.drawable.music_placeholder)
                        .error(R.drawable.music_placeholder)
                        .into(ivCover)
                } else {
                    ivCover.visibility = View.GONE
                    ivMusicIcon.visibility = View.VISIBLE
                    ivMusicIcon.text = "🎧"
                }

                // Read fresh on every bind, so notifyDataSetChanged after a claim is enough to
                // update the checkmarks.
                val claimed = prefs.getBoolean("claimed_music_${track.id}", false)
                if (claimed) {
                    tvPoints.visibility = View.GONE
                    tvCheckmark.visibility = View.VISIBLE
                } else {
                    tvPoints.visibility = View.VISIBLE
                    tvCheckmark.visibility = View.GONE
                }

                itemView.setOnClickListener { onItemClick(track) }
            }
        }
    }
}
