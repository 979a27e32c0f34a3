/*
 * Shows the home screen for an activated account: a drawer menu, the user's name and wallet
 * balance, up to six trending music tracks, and a two-column grid of movies. A shimmer placeholder
 * covers each list while its request runs. onCreate reads the stored profile from shared
 * preferences, binds the views, then starts the network loads and two main-thread polling loops.
 * These loops reload the wallet balance and recheck activation every 30 seconds until onDestroy
 * clears their handlers. Claimed tracks and movies are marked from per-item preference flags, and
 * a server reply saying the account is inactive sends the user to DashboardActivity.
 */
package com.galvitec.app

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galvitec.app.adapters.DrawerMenuAdapter
import com.galvitec.app.adapters.DrawerMenuItem
import com.galvitec.app.adapters.DrawerSubMenuItem
import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ActivationStatusData
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.Movie
import com.galvitec.app.models.MovieTrailer
import com.galvitec.app.models.MusicTrack
import com.galvitec.app.models.User
import com.galvitec.app.models.WalletBalance
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Both polling loops live on main-looper handlers owned by this activity, and the inner adapters
 * and holders read its prefs and views directly.
 */
class DashboardActivatedActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerMenuRecyclerView: RecyclerView
    private lateinit var menuIcon: ImageView
    private lateinit var rvMusic: RecyclerView
    private lateinit var rvMovies: RecyclerView
    private lateinit var tvSeeAllMusic: TextView
    private lateinit var tvSeeAllMovies: TextView
    private lateinit var tvUserName: TextView
    private lateinit var tvPremiumBadge: TextView
    private lateinit var tvWalletBalance: TextView

    // Shimmer
    private lateinit var shimmerMusic: ShimmerFrameLayout
    private lateinit var shimmerMovies: ShimmerFrameLayout
    private lateinit var shimmerMusicRecyclerView: RecyclerView
    private lateinit var shimmerMoviesRecyclerView: RecyclerView

    /**
     * Backing list for the music adapter, cleared and refilled in place on each successful load;
     * the anonymous adapter reads it by index, so its contents decide what each row shows.
     */
    private val musicList = mutableListOf<MusicTrack>()
    /**
     * Passed by reference to DashboardMovieAdapter; both the server path and the fallback path
     * replace its contents before a new adapter is attached.
     */
    private val movieList = mutableListOf<Movie>()

    /**
     * Read from preferences in onCreate, where 0 means no stored user; loadUserData,
     * loadWalletBalance, the balance loop and startActivationCheck each skip their work while it
     * is 0.
     */
    private var userId = 0
    /**
     * Runs only the activation polling loop, so onDestroy can remove all its callbacks without
     * touching anything else.
     */
    private var activationCheckHandler = Handler(Looper.getMainLooper())
    /**
     * True from the moment a check request is enqueued until one of its callbacks runs.
     */
    private var isCheckingActivation = false
    /**
     * Kept apart from the activation handler so each loop has its own queue; both are cleared in
     * onDestroy.
     */
    private val balanceHandler = Handler(Looper.getMainLooper())

    /**
     * Created on first access, after super.onCreate, so the Context is ready; it holds the profile
     * fields, user_id, the user_activated flag and the claimed_music_ and claimed_movie_ flags,
     * all of which logout wipes.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("CinemaxPrefs", MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_activated)

        // Records in preferences that the user has reached the activated dashboard.
        prefs.edit().putBoolean("user_activated", true).apply()

        // These stored values fill the drawer header at once; loadUserData overwrites them if its
        // request succeeds. With no stored last name the header shows the first name followed by a
        // space.
        val firstName = prefs.getString("first_name", "User")
        val lastName = prefs.getString("last_name", "")
        val email = prefs.getString("email", "user@example.com")

        findViewById<TextView>(R.id.drawerUserName).text = "$firstName $lastName"
        findViewById<TextView>(R.id.drawerUserEmail).text = email
        // Must be set before the loads below, since each of them returns early while userId is
        // still 0.
        userId = prefs.getInt("user_id", 0)

        // Views are bound before any load because the shimmer helpers and the network callbacks
        // use these lateinit fields.
        initializeViews()
        setupDrawerMenu()

        loadUserData()
        loadWalletBalance()

        // Show shimmer immediately
        loadMusicFromDatabase()
        // Movies load only here, while music also reloads in onResume. On first start onResume
        // follows onCreate, so two music requests go out and the list shows whichever reply
        // arrives last.
        loadMoviesFromDatabase()

        // Both loops post their first run immediately, so an activation check and a second balance
        // request go out right after the loads above.
        startActivationCheck()
        startPeriodicBalanceRefresh()

        tvSeeAllMusic.setOnClickListener {
            startActivity(Intent(this, StreamingZoneActivity::class.java))
        }

        tvSeeAllMovies.setOnClickListener {
            startActivity(Intent(this, MovieTrailersActivity::class.java))
        }

        menuIcon.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    /**
     * Each return to the screen reloads the tracks and rebinds the rows, so they reread their
     * claimed_music_ flags from preferences.
     */
    override fun onResume() {
        super.onResume()
        loadMusicFromDatabase()
    }

    private fun initializeViews() {
        drawerLayout = findViewById(R.id.drawerLayout)
        tvUserName = findViewById(R.id.tvUserName)
        tvPremiumBadge = findViewById(R.id.tvPremiumBadge)
        tvWalletBalance = findViewById(R.id.tvWalletBalance)
        menuIcon = findViewById(R.id.ivMenu)
        drawerMenuRecyclerView = findViewById(R.id.drawerMenuRecyclerView)
        rvMusic = findViewById(R.id.rvMusic)
        rvMovies = findViewById(R.id.rvMovies)
        tvSeeAllMusic = findViewById(R.id.tvSeeAllMusic)
        tvSeeAllMovies = findViewById(R.id.tvSeeAllMovies)
        shimmerMusic = findViewById(R.id.shimmerMusic)
        shimmerMovies = findViewById(R.id.shimmerMovies)
        shimmerMusicRecyclerView = findViewById(R.id.shimmerMusicRecyclerView)
        shimmerMoviesRecyclerView = findViewById(R.id.shimmerMoviesRecyclerView)
    }

    /**
     * Builds the static drawer entries and routes taps by id through two lambdas: one for
     * top-level items and one for sub-items.
     */
    private fun setupDrawerMenu() {
        drawerMenuRecyclerView.layoutManager = LinearLayoutManager(this)
        // The ids, not the list position, select the action. Settings (6) is listed after Invited
        // Friends (7) and What is CP? (8). Entries with sub-items, and ids 2 and 6, fall through to the else branch.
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
        val adapter = DrawerMenuAdapter(menuItems, { itemId ->
            when (itemId) {
                1 -> drawerLayout.closeDrawer(GravityCompat.START)
                3 -> { startActivity(Intent(this, StreamingZoneActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START) }
                4 -> { startActivity(Intent(this, LeaderboardActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START) }
                // Optional Activities is the only entry that finishes this dashboard instead of
                // closing the drawer, so going back from that screen does not return here.
                5 -> { startActivity(Intent(this, AdsenseTasksActivity::class.java)); finish() }
                7 -> { startActivity(Intent(this, ReferralActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START) }
                8 -> { startActivity(Intent(this, WhatIsCPActivity::class.java)); drawerLayout.closeDrawer(GravityCompat.START) }
                else -> drawerLayout.closeDrawer(GravityCompat.START)
            }
        }, { subItemId ->
            when (subItemId) {
                21 -> startActivity(Intent(this, MovieTrailersActivity::class.java))
                22 -> startActivity(Intent(this, YouTubeVideosActivity::class.java))
                61 -> logout()
                62 -> startActivity(Intent(this, ProfileActivity::class.java))
            }
            // Runs after every sub-item id, including ids the when does not match, so any sub-item
            // tap closes the drawer.
            drawerLayout.closeDrawer(GravityCompat.START)
        })
        drawerMenuRecyclerView.adapter = adapter
    }

    /**
     * Clears every preference, including user_id and the claimed flags, then opens sign-in and
     * finishes this activity and those below it in the task, so back cannot return to the
     * dashboard.
     */
    private fun logout() {
        prefs.edit().clear().apply()
        startActivity(Intent(this, SignInActivity::class.java))
        finishAffinity()
    }

    /**
     * The runnable reposts itself every 30000 ms only while userId is nonzero; with userId 0 the
     * immediate first run does nothing and the loop never starts.
     */
    private fun startPeriodicBalanceRefresh() {
        val refreshRunnable = object : Runnable {
            override fun run() {
                if (userId != 0) { loadWalletBalance(); balanceHandler.postDelayed(this, 30000) }
            }
        }
        balanceHandler.post(refreshRunnable)
    }

    /**
     * Returns before posting anything when no user id is stored, so no activation polling happens
     * for such a session.
     */
    private fun startActivationCheck() {
        if (userId == 0) return
        val checkRunnable = object : Runnable {
            override fun run() {
                // The flag stops a second request from starting while one is still in flight.
                // Retrofit runs the callbacks on the main thread, so the flag is only read and
                // written there.
                // The loop reschedules itself either way, so one slow check does not end polling.
                if (!isCheckingActivation) checkActivationStatus(userId)
                activationCheckHandler.postDelayed(this, 30000)
            }
        }
        activationCheckHandler.post(checkRunnable)
    }

    /**
     * Sets the busy flag before enqueueing; both callbacks reset it, which lets the next 30-second
     * tick send a new request.
     */
    private fun checkActivationStatus(userId: Int) {
        isCheckingActivation = true
        RetrofitClient.getInstance().checkActivation(userId).enqueue(object : Callback<ApiResponse<ActivationStatusData>> {
            override fun onResponse(call: Call<ApiResponse<ActivationStatusData>>, response: Response<ApiResponse<ActivationStatusData>>) {
                isCheckingActivation = false
                // Redirects only on an HTTP success whose body has success true and data that is
                // not active. A null data or null is_active counts as inactive through the elvis
                // default, while HTTP errors, success false and network failures leave the user
                // here.
                if (response.isSuccessful && response.body()?.success == true && !(response.body()?.data?.is_active ?: false)) {
                    showDeactivationWarningAndRedirect()
                }
            }
            override fun onFailure(call: Call<ApiResponse<ActivationStatusData>>, t: Throwable) { isCheckingActivation = false }
        })
    }

    /**
     * Shows the orange warning for LENGTH_LONG, then after 3000 ms opens DashboardActivity and
     * finishes the whole task so the activated screens cannot be reached with back.
     */
    private fun showDeactivationWarningAndRedirect() {
        val snackbar = Snackbar.make(findViewById(android.R.id.content), "Account deactivated. Contact support.", Snackbar.LENGTH_LONG)
        snackbar.setBackgroundTint(resources.getColor(android.R.color.holo_orange_dark))
        snackbar.setTextColor(resources.getColor(android.R.color.white))
        snackbar.show()
        Handler(Looper.getMainLooper()).postDelayed({ startActivity(Intent(this, DashboardActivity::class.java)); finishAffinity() }, 3000)
    }

    /**
     * On a successful reply with data, greets by first name and refreshes the drawer header; on
     * any other outcome the preference values set in onCreate stay.
     */
    private fun loadUserData() {
        if (userId == 0) return
        RetrofitClient.getInstance().getUser(userId).enqueue(object : Callback<ApiResponse<User>> {
            override fun onResponse(call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    response.body()?.data?.let { user ->
                        tvUserName.text = "Hey, ${user.first_name}"
                        findViewById<TextView>(R.id.drawerUserName).text = "${user.first_name} ${user.last_name}"
                        findViewById<TextView>(R.id.drawerUserEmail).text = user.email
                    }
                }
            }
            override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {}
        })
    }

    /**
     * A reply with success true but null data or balance shows "0 CP"; errors and failures leave
     * the previous text in place.
     */
    private fun loadWalletBalance() {
        if (userId == 0) return
        RetrofitClient.getInstance().getWalletBalance(userId).enqueue(object : Callback<ApiResponse<WalletBalance>> {
            override fun onResponse(call: Call<ApiResponse<WalletBalance>>, response: Response<ApiResponse<WalletBalance>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    tvWalletBalance.text = "${response.body()?.data?.balance ?: 0} CP"
                }
            }
            override fun onFailure(call: Call<ApiResponse<WalletBalance>>, t: Throwable) {}
        })
    }

    /**
     * Shows the shimmer, then on success keeps only the first six tracks: 10 returned gives 6
     * rows, and 4 returned gives 4. On failure or success false musicList keeps its old contents.
     * Every outcome hides the shimmer and makes rvMusic visible again.
     */
    private fun loadMusicFromDatabase() {
        showMusicShimmer()

        RetrofitClient.getInstance().getTrendingMusic().enqueue(object : Callback<ApiResponse<List<MusicTrack>>> {
            override fun onResponse(call: Call<ApiResponse<List<MusicTrack>>>, response: Response<ApiResponse<List<MusicTrack>>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    val tracks = response.body()?.data ?: emptyList()
                    musicList.clear()
                    musicList.addAll(tracks.take(6))
                    setupMusicAdapter()
                }
                hideMusicShimmer()
            }

            override fun onFailure(call: Call<ApiResponse<List<MusicTrack>>>, t: Throwable) {
                hideMusicShimmer()
            }
        })
    }

    /**
     * Attaches a fresh six-row placeholder adapter on each call and hides the real list until
     * hideMusicShimmer runs.
     */
    private fun showMusicShimmer() {
        shimmerMusic.visibility = View.VISIBLE
        shimmerMusic.startShimmer()
        shimmerMusicRecyclerView.layoutManager = LinearLayoutManager(this)
        shimmerMusicRecyclerView.adapter = ShimmerMusicGridAdapter()
        rvMusic.visibility = View.GONE
    }

    /**
     * Visibility is switched before the animation stops; rvMusic is shown whatever the outcome of
     * the request.
     */
    private fun hideMusicShimmer() {
        shimmerMusic.visibility = View.GONE
        shimmerMusic.stopShimmer()
        rvMusic.visibility = View.VISIBLE
    }

    /**
     * An empty list hides rvMusic and attaches no adapter; otherwise a new anonymous adapter over
     * musicList replaces the old one after every successful load.
     */
    private fun setupMusicAdapter() {
        if (musicList.isEmpty()) { rvMusic.visibility = View.GONE; return }

        val adapter = object : RecyclerView.Adapter<MusicViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_trending_music, parent, false)
                return MusicViewHolder(view)
            }
            override fun onBindViewHolder(holder: MusicViewHolder, position: Int) {
                holder.bind(musicList[position])
            }
            override fun getItemCount(): Int = musicList.size
        }
        rvMusic.adapter = adapter
        rvMusic.layoutManager = LinearLayoutManager(this)
    }

    /**
     * Mirrors the music load, but every non-success reply and every network failure fills the grid
     * with the two built-in movies, so it has items even when the server cannot be reached.
     */
    private fun loadMoviesFromDatabase() {
        showMoviesShimmer()

        RetrofitClient.getInstance().getRandomMovies().enqueue(object : Callback<ApiResponse<List<MovieTrailer>>> {
            override fun onResponse(call: Call<ApiResponse<List<MovieTrailer>>>, response: Response<ApiResponse<List<MovieTrailer>>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    val trailers = response.body()?.data ?: emptyList()
                    movieList.clear()
                    // Trailer fields are passed to Movie by position, so their order must match
                    // Movie's constructor.
                    movieList.addAll(trailers.map { trailer ->
                        Movie(trailer.id, trailer.title, trailer.category, trailer.thumbnail,
                            trailer.videoId, trailer.points, trailer.watchSeconds)
                    })
                    setupMoviesAdapter()
                } else {
                    loadMoviesFallback()
                }
                hideMoviesShimmer()
            }

            override fun onFailure(call: Call<ApiResponse<List<MovieTrailer>>>, t: Throwable) {
                hideMoviesShimmer()
                loadMoviesFallback()
            }
        })
    }

    /**
     * Replaces movieList with two fixed entries, each with an empty fourth value, a video id, a
     * point value and a watch time in seconds. The empty value is never read here, because the
     * grid builds thumbnails from the video id. A watch time of 304 shows as "5m 4s".
     */
    private fun loadMoviesFallback() {
        movieList.clear()
        movieList.addAll(listOf(
            Movie(1, "Interstellar", "Sci-Fi", "", "60h6lpnSgck", 25, 304),
            Movie(2, "Inception", "Sci-Fi", "", "YoHD9XEInc0", 20, 60)
        ))
        setupMoviesAdapter()
    }

    private fun showMoviesShimmer() {
        shimmerMovies.visibility = View.VISIBLE
        shimmerMovies.startShimmer()
        // Two columns, matching the real movie grid set up in setupMoviesAdapter, so the
        // placeholders take the same shape.
        shimmerMoviesRecyclerView.layoutManager = GridLayoutManager(this, 2)
        shimmerMoviesRecyclerView.adapter = ShimmerMovieGridAdapter()
        rvMovies.visibility = View.GONE
    }

    private fun hideMoviesShimmer() {
        shimmerMovies.visibility = View.GONE
        shimmerMovies.stopShimmer()
        rvMovies.visibility = View.VISIBLE
    }

    /**
     * Each tap opens the web player, passing the movie's id, title, video id, points and watch
     * duration as extras.
     */
    private fun setupMoviesAdapter() {
        val adapter = DashboardMovieAdapter(movieList) { movie ->
            val intent = Intent(this, WebViewPlayerActivity::class.java).apply {
                putExtra("movie_id",       movie.id)
                putExtra("movie_title",    movie.title)
                putExtra("movie_video_id", movie.video_url)
                putExtra("movie_points",   movie.points)
                putExtra("watch_duration", movie.watchDuration)
            }
            startActivity(intent)
        }
        rvMovies.adapter = adapter
        rvMovies.layoutManager = GridLayoutManager(this, 2)
    }

    /**
     * Removing all callbacks and messages stops both self-reposting loops; otherwise they would
     * keep running after the activity is gone and keep issuing requests.
     */
    override fun onDestroy() {
        super.onDestroy()
        activationCheckHandler.removeCallbacksAndMessages(null)
        balanceHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Inner class so bind can read the activity's prefs and post the Snackbar on the activity's
     * content view.
     */
    inner class MusicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivCover       = itemView.findViewById<ImageView>(R.id.ivCover)
        private val ivMusicIcon   = itemView.findViewById<TextView>(R.id.ivMusicIcon)
        private val tvTitle       = itemView.findViewById<TextView>(R.id.tvTitle)
        private val tvArtist      = itemView.findViewById<TextView>(R.id.tvArtist)
        private val tvPoints      = itemView.findViewById<TextView>(R.id.tvPoints)
        private val tvDuration    = itemView.findViewById<TextView>(R.id.tvDuration)
        private val btnPlay       = itemView.findViewById<TextView>(R.id.btnPlay)
        private val tvCheckmark   = itemView.findViewById<TextView>(R.id.tvCheckmark)

        fun bind(track: MusicTrack) {
            tvTitle.text    = track.title
            tvArtist.text   = track.artist
            tvPoints.text   = "${track.points} CP"
            tvDuration.text = track.getFormattedWatchTime()

            val coverUrl = track.cover_image
            // A null or empty cover URL hides the image and shows a headphone glyph in the text
            // view instead.
            if (!coverUrl.isNullOrEmpty()) {
                ivCover.visibility = View.VISIBLE; ivMusicIcon.visibility = View.GONE
                Glide.with(itemView.context).load(coverUrl)
                    .placeholder(R.drawable.music_placeholder).error(R.drawable.music_placeholder).into(ivCover)
            } else {
                ivCover.visibility = View.GONE; ivMusicIcon.visibility = View.VISIBLE; ivMusicIcon.text = "🎧"
            }

            // A claimed track shows only the checkmark; unclaimed shows points and the play
            // button. Both branches set all three views because recycled rows keep the state of
            // their previous item.
            val isClaimed = prefs.getBoolean("claimed_music_${track.id}", false)
            if (isClaimed) {
                tvPoints.visibility = View.GONE; btnPlay.visibility = View.GONE; tvCheckmark.visibility = View.VISIBLE
            } else {
                tvPoints.visibility = View.VISIBLE; btnPlay.visibility = View.VISIBLE; tvCheckmark.visibility = View.GONE
            }

            btnPlay.setOnClickListener {
                // The flag is checked again at tap time because it may have been set after the row
                // was bound; a claimed track gets a message instead of the player.
                if (prefs.getBoolean("claimed_music_${track.id}", false)) {
                    Snackbar.make(findViewById(android.R.id.content), "Already earned CP for this song!", Snackbar.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val intent = Intent(itemView.context, MusicPlayerActivity::class.java).apply {
                    putExtra("music_id",   track.id); putExtra("title",  track.title)
                    putExtra("artist",     track.artist); putExtra("audio_url", track.audio_url)
                    putExtra("points",     track.points)
                    // The track's watch_seconds travel under the same watch_duration key that the
                    // movie path uses.
                    putExtra("watch_duration", track.watch_seconds)
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Reads the list it is given by index, so the caller must replace the adapter rather than
     * change the list while it is attached.
     */
    inner class DashboardMovieAdapter(
        private val movies: List<Movie>,
        private val onItemClick: (Movie) -> Unit
    ) : RecyclerView.Adapter<DashboardMovieAdapter.MovieViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_movie_grid, parent, false)
            return MovieViewHolder(view)
        }

        override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
            holder.bind(movies[position])
        }

        override fun getItemCount(): Int = movies.size

        inner class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivThumbnail  = itemView.findViewById<ImageView>(R.id.ivThumbnail)
            private val tvTitle      = itemView.findViewById<TextView>(R.id.tvTitle)
            private val tvPoints     = itemView.findViewById<TextView>(R.id.tvPoints)
            private val tvDuration   = itemView.findViewById<TextView>(R.id.tvDuration)
            private val tvCheckmark  = itemView.findViewById<TextView>(R.id.tvCheckmark)

            fun bind(movie: Movie) {
                tvTitle.text     = movie.title
                tvPoints.text    = "${movie.points} CP"
                tvDuration.text  = formatWatchTime(movie.watchDuration)

                // The thumbnail URL is built from the movie's video id, with the same placeholder
                // shown while loading and on error.
                Glide.with(itemView.context)
                    .load("https://img.youtube.com/vi/${movie.video_url}/hqdefault.jpg")
                    .placeholder(R.drawable.video_placeholder)
                    .error(R.drawable.video_placeholder)
                    .into(ivThumbnail)

                // Show checkmark if already claimed CP for this movie
                val isClaimed = prefs.getBoolean("claimed_movie_${movie.id}", false)
                if (isClaimed) {
                    tvPoints.visibility    = View.GONE
                    tvCheckmark.visibility = View.VISIBLE
                } else {
                    tvPoints.visibility    = View.VISIBLE
                    tvCheckmark.visibility = View.GONE
                }

                // The click handler is set on each bind, so a recycled row always opens the movie
                // it currently shows.
                itemView.setOnClickListener { onItemClick(movie) }
            }
        }
    }

    // ================= SHIMMER ADAPTERS =================

    inner class ShimmerMusicGridAdapter : RecyclerView.Adapter<ShimmerMusicGridAdapter.ShimmerViewHolder>() {
        /**
         * Each cell is inflated from a layout whose root must be a ShimmerFrameLayout, since
         * onBindViewHolder casts itemView to that type.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShimmerViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.shimmer_music_grid_item, parent, false)
            return ShimmerViewHolder(view)
        }
        override fun onBindViewHolder(holder: ShimmerViewHolder, position: Int) {
            (holder.itemView as ShimmerFrameLayout).startShimmer()
        }
        /**
         * Always six placeholder rows, the same cap that loadMusicFromDatabase applies to the real
         * list.
         */
        override fun getItemCount(): Int = 6

        inner class ShimmerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    inner class ShimmerMovieGridAdapter : RecyclerView.Adapter<ShimmerMovieGridAdapter.ShimmerViewHolder>() {
        /**
         * Same pattern as the music placeholder; the root of the inflated cell must be a
         * ShimmerFrameLayout for the cast in onBindViewHolder.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ShimmerViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.shimmer_movie_grid_item, parent, false)
            return ShimmerViewHolder(view)
        }
        override fun onBindViewHolder(holder: ShimmerViewHolder, position: Int) {
            (holder.itemView as ShimmerFrameLayout).startShimmer()
        }
        /**
         * Six placeholder cells fill three rows of the two-column grid.
         */
        override fun getItemCount(): Int = 6

        inner class ShimmerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    }

    /**
     * Splits the seconds into whole minutes and the remainder, dropping the minutes part under one
     * minute: 304 gives "5m 4s", 60 gives "1m 0s" and 45 gives "45s".
     */
    private fun formatWatchTime(seconds: Int): String {
        val mins = seconds / 60; val secs = seconds % 60
        return "${if (mins > 0) "${mins}m " else ""}${secs}s"
    }
}
