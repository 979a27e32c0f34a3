/*
 * Shows a music screen with a navigation drawer, the user's CP balance, a horizontal row of genre
 * cards and a vertical list of trending tracks. onCreate reads the user id and activation flag
 * from shared preferences, builds the drawer and starts Retrofit requests whose callbacks fill the
 * views. The genre and trending loads share two flags, so the shimmer placeholders give way to
 * content only after both callbacks have run. Each track's claimed state lives in the same
 * preferences under "claimed_music_<id>" and is read on bind and on click, and onResume refetches
 * the list so the rows rebind. A main-looper handler polls the wallet balance every 15 seconds
 * until onDestroy clears it.
 */
package com.galvitec.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galvitec.app.adapters.DrawerMenuAdapter
import com.galvitec.app.adapters.DrawerMenuItem
import com.galvitec.app.adapters.DrawerSubMenuItem
import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.Genre
import com.galvitec.app.models.MusicTrack
import com.galvitec.app.models.User
import com.galvitec.app.models.WalletBalance
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.snackbar.Snackbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StreamingZoneActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var tvUserCP: TextView
    private lateinit var menuIcon: ImageView
    private lateinit var drawerMenuRecyclerView: RecyclerView
    private lateinit var genresContainer: LinearLayout
    private lateinit var genresScrollView: HorizontalScrollView
    private lateinit var trendingContainer: RecyclerView
    private lateinit var shimmerGenres: ShimmerFrameLayout
    private lateinit var shimmerTrending: ShimmerFrameLayout
    /**
     * Nullable because it is built in setupTrendingAdapter after the views are bound, and the load
     * callbacks reach it through a safe call.
     */
    private var trendingAdapter: TrendingMusicAdapter? = null
    /**
     * Set by the genre callback and checked together with trendingLoaded in hideShimmer;
     * showShimmer resets both.
     */
    private var genresLoaded = false
    private var trendingLoaded = false

    private lateinit var tvSeeAllTrending: TextView

    /**
     * 0 stands for no signed-in user: loadUserData, loadUserCP, the refresh runnable and
     * refreshTrendingMusic all skip their network calls for it.
     */
    private var userId: Int = 0
    private var isUserActivated: Boolean = false
    private var restrictDrawer: Boolean = false
    /**
     * Lazy, so the preferences file is opened on first use. It holds the cached profile, the
     * cached balance and the per-track claimed flags, and logout clears all of them at once.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("CinemaxPrefs", Context.MODE_PRIVATE) }
    /**
     * Bound to the main looper, so the balance runnable runs on the UI thread and may write to
     * tvUserCP.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The adapter keeps a reference to this same list, so the loads change it in place and notify
     * the adapter instead of replacing it.
     */
    private val trendingMusicList = mutableListOf<MusicTrack>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_streaming_zone)

        drawerLayout = findViewById(R.id.drawerLayout)
        tvUserCP = findViewById(R.id.tvUserCP)
        menuIcon = findViewById(R.id.ivMenu)
        drawerMenuRecyclerView = findViewById(R.id.drawerMenuRecyclerView)
        genresContainer = findViewById(R.id.genresContainer)
        genresScrollView = findViewById(R.id.genresScrollView)
        trendingContainer = findViewById(R.id.trendingContainer)
        tvSeeAllTrending = findViewById(R.id.tvSeeAllTrending)
        shimmerGenres = findViewById(R.id.shimmerGenres)
        shimmerTrending = findViewById(R.id.shimmerTrending)

        // userId has to be read before loadUserData and loadUserCP below, because both return
        // early when it is 0.
        userId = prefs.getInt("user_id", 0)
        restrictDrawer = intent.getBooleanExtra("restrict_drawer", false)
        isUserActivated = prefs.getBoolean("user_activated", false)

        setupDrawerMenu()
        loadUserData()

        menuIcon.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }

        tvSeeAllTrending.setOnClickListener {
            val intent = Intent(this, SeeAllMusicActivity::class.java)
            intent.putExtra("title", "Trending Now")
            intent.putExtra("is_trending", true)
            startActivity(intent)
        }

        // The adapter is attached before loadData starts, so the trending callback's
        // notifyDataSetChanged reaches a live adapter.
        setupTrendingAdapter()
        loadUserCP()
        // The runnable's first run is posted at once, and each run reschedules the next.
        startPeriodicBalanceRefresh()
        loadData()

        // Back closes an open drawer first. Otherwise it goes to the matching dashboard instead of
        // popping this activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                } else {
                    goBackToDashboard()
                }
            }
        })
    }

    /**
     * The target depends on the activation flag, and only the non-activated dashboard gets
     * restrict_drawer=true. NEW_TASK with CLEAR_TOP brings an existing dashboard forward and drops
     * the activities above it, and finish removes this screen as well.
     */
    private fun goBackToDashboard() {
        if (isUserActivated) {
            val intent = Intent(this, DashboardActivatedActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        } else {
            val intent = Intent(this, DashboardActivity::class.java)
            intent.putExtra("restrict_drawer", true)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        finish()
    }

    /**
     * onResume also runs right after onCreate, so on first display the list is fetched by loadData
     * and again here. This refresh leaves the shimmer flags untouched.
     */
    override fun onResume() {
        super.onResume()
        refreshTrendingMusic()
    }

    private fun setupDrawerMenu() {
        drawerMenuRecyclerView.layoutManager = LinearLayoutManager(this)

        // Top-level ids are 1–8 and submenu ids are 21, 22, 61 and 62. The two click lambdas below
        // dispatch on these ids, not on list position; Settings is id 6 but is listed last.
        val menuItems = listOf(
            DrawerMenuItem(1, "Home", R.drawable.ic_home),
            DrawerMenuItem(
                2, "Movie Hub", R.drawable.ic_movie, listOf(
                    DrawerSubMenuItem(21, "Movie Trailers", R.drawable.ic_movie),
                    DrawerSubMenuItem(22, "YouTube Videos", R.drawable.ic_youtube)
                )
            ),
            DrawerMenuItem(3, "Streaming Zone", R.drawable.ic_music),
            DrawerMenuItem(4, "Leaderboard", R.drawable.ic_leaderboard),
            DrawerMenuItem(5, "Optional Activities", R.drawable.ic_adsense),
            DrawerMenuItem(7, "Invited Friends", R.drawable.ic_refer),
            DrawerMenuItem(8, "What is CP?", R.drawable.ic_info),
            DrawerMenuItem(
                6, "Settings", R.drawable.ic_settings, listOf(
                    DrawerSubMenuItem(62, "Profile", R.drawable.ic_profile),
                    DrawerSubMenuItem(61, "Logout", R.drawable.ic_logout)
                )
            )
        )

        // The first lambda handles top-level items and the second handles submenu items.
        val adapter = DrawerMenuAdapter(
            menuItems,
            { itemId ->
                when (itemId) {
                    // Same routing as goBackToDashboard.
                    1 -> {
                        if (isUserActivated) {
                            val intent = Intent(this, DashboardActivatedActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                        } else {
                            val intent = Intent(this, DashboardActivity::class.java)
                            intent.putExtra("restrict_drawer", true)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(intent)
                        }
                        finish()
                    }
                    // Activated users go to trailers and this screen finishes. Others only get the
                    // activation dialog and stay here.
                    2 -> {
                        if (isUserActivated) {
                            val intent = Intent(this, MovieTrailersActivity::class.java)
                            intent.putExtra("restrict_drawer", true)
                            startActivity(intent)
                            finish()
                        } else {
                            showActivationRequiredDialog("Movie Hub")
                        }
                    }
                    // Already on this screen, so the drawer just closes.
                    3 -> drawerLayout.closeDrawer(GravityCompat.START)
                    4 -> {
                        if (isUserActivated) {
                            val intent = Intent(this, LeaderboardActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            showActivationRequiredDialog("Leaderboard")
                        }
                    }
                    // This entry has no activation check, unlike its neighbours.
                    5 -> {
                        val intent = Intent(this, AdsenseTasksActivity::class.java)
                        intent.putExtra("restrict_drawer", true)
                        startActivity(intent)
                        finish()
                    }
                    // No finish here, so Back from the referral screen returns to this one.
                    7 -> {
                        if (isUserActivated) {
                            val intent = Intent(this, ReferralActivity::class.java)
                            startActivity(intent)
                        } else {
                            showActivationRequiredDialog("Invited Friends")
                        }
                    }
                    8 -> startActivity(Intent(this, WhatIsCPActivity::class.java))
                    else -> { drawerLayout.closeDrawer(GravityCompat.START) }
                }
                // Runs after every branch, including after a dialog or finish, so the drawer is
                // never left open.
                drawerLayout.closeDrawer(GravityCompat.START)
            },
            { subItemId ->
                when (subItemId) {
                    // Profile opens on top of this screen without finishing it.
                    62 -> {
                        if (isUserActivated) {
                            startActivity(Intent(this, ProfileActivity::class.java))
                        } else {
                            showActivationRequiredDialog("Profile")
                        }
                    }
                    21 -> {
                        if (isUserActivated) {
                            val intent = Intent(this, MovieTrailersActivity::class.java)
                            intent.putExtra("restrict_drawer", true)
                            startActivity(intent)
                            finish()
                        } else {
                            showActivationRequiredDialog("Movie Hub Feature")
                        }
                    }
                    22 -> {
                        if (isUserActivated) {
                            val intent = Intent(this, MovieTrailersActivity::class.java)
                            intent.putExtra("restrict_drawer", true)
                            startActivity(intent)
                            finish()
                        } else {
                            showActivationRequiredDialog("Movie Hub Feature")
                        }
                    }
                    // Logout ends the whole task; see logout.
                    61 -> logout()
                }
                drawerLayout.closeDrawer(GravityCompat.START)
            }
        )
        drawerMenuRecyclerView.adapter = adapter
    }

    /**
     * Inflated with a null root because the AlertDialog provides the parent window.
     */
    private fun showActivationRequiredDialog(featureName: String) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_activation, null)

        val dialogTitle = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val dialogMessage = dialogView.findViewById<TextView>(R.id.dialogMessage)
        val btnLater = dialogView.findViewById<Button>(R.id.btnLater)
        val btnContact = dialogView.findViewById<Button>(R.id.btnContact)

        dialogTitle.text = "Activation Required"
        // The feature name is placed into the message, for example "…including Leaderboard."
        dialogMessage.text = "You're half way there already! Reach out to support to complete account activation and gain access to all premium features including $featureName."

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        btnLater.setOnClickListener { dialog.dismiss() }
        // The dialog is dismissed before the external view intent is launched.
        btnContact.setOnClickListener {
            dialog.dismiss()
            openTelegram()
        }
        dialog.show()
    }

    private fun openTelegram() {
        val telegramLink = "https://t.me/m/ExampleSupportLink"
        // startActivity throws when no app can handle ACTION_VIEW for the URI. The catch turns
        // that into a toast instead of a crash.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(telegramLink))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Could not open the link", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fills the drawer header from the server when possible, otherwise from the profile last
     * cached in preferences.
     */
    private fun loadUserData() {
        if (userId == 0) return
        RetrofitClient.getInstance().getUser(userId).enqueue(object : Callback<ApiResponse<User>> {
            override fun onResponse(call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>) {
                // A missing body counts as failure, because null == true is false.
                if (response.isSuccessful && response.body()?.success == true) {
                    val user = response.body()?.data
                    // A successful response with null data leaves the header as it is and caches
                    // nothing.
                    user?.let {
                        findViewById<TextView>(R.id.drawerUserName).text = "${it.first_name} ${it.last_name}"
                        findViewById<TextView>(R.id.drawerUserEmail).text = it.email
                        // Caches the fields that the fallback branches read back.
                        prefs.edit()
                            .putString("first_name", it.first_name)
                            .putString("last_name", it.last_name)
                            .putString("email", it.email)
                            .apply()
                    }
                } else {
                    // Fall back to the cached profile
                    val firstName = prefs.getString("first_name", "User")
                    // The defaults give "User " and a placeholder email when nothing has been
                    // cached yet.
                    val lastName = prefs.getString("last_name", "")
                    val email = prefs.getString("email", "user@example.com")
                    findViewById<TextView>(R.id.drawerUserName).text = "$firstName $lastName"
                    findViewById<TextView>(R.id.drawerUserEmail).text = email
                }
            }
            // Network errors use the same cached fallback as unsuccessful responses.
            override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                val firstName = prefs.getString("first_name", "User")
                val lastName = prefs.getString("last_name", "")
                val email = prefs.getString("email", "user@example.com")
                findViewById<TextView>(R.id.drawerUserName).text = "$firstName $lastName"
                findViewById<TextView>(R.id.drawerUserEmail).text = email
            }
        })
    }

    private fun logout() {
        // clear() removes every key, including user_id, the cached balance and all claimed_music
        // flags.
        prefs.edit().clear().apply()
        startActivity(Intent(this, SignInActivity::class.java))
        // finishAffinity closes every activity of this task, so Back cannot return to signed-in
        // screens.
        finishAffinity()
    }

    // Reloads the CP balance every 15 seconds while a user is signed in
    private fun startPeriodicBalanceRefresh() {
        // Reschedules itself only while userId is nonzero, so with no user it runs once and stops.
        // userId is set only in onCreate, so for a signed-in user the chain runs until onDestroy
        // removes it.
        val refreshRunnable = object : Runnable {
            override fun run() {
                if (userId != 0) {
                    loadUserCP()
                    // 15000 ms gives one balance fetch every 15 seconds.
                    handler.postDelayed(this, 15000)
                }
            }
        }
        handler.post(refreshRunnable)
    }

    private fun loadUserCP() {
        // With no signed-in user the label shows zero and no request is made.
        if (userId == 0) { tvUserCP.text = "0 Cinemax Points (CP)"; return }
        RetrofitClient.getInstance().getWalletBalance(userId).enqueue(object : Callback<ApiResponse<WalletBalance>> {
            override fun onResponse(call: Call<ApiResponse<WalletBalance>>, response: Response<ApiResponse<WalletBalance>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    // A success with missing data yields 0, and that 0 is also cached.
                    val balance = response.body()?.data?.balance ?: 0
                    tvUserCP.text = "$balance Cinemax Points (CP)"
                    // The cached value feeds the error branches below on later calls.
                    prefs.edit().putInt("cp_balance", balance).apply()
                } else {
                    val cached = prefs.getInt("cp_balance", 0)
                    tvUserCP.text = "$cached Cinemax Points (CP)"
                }
            }
            override fun onFailure(call: Call<ApiResponse<WalletBalance>>, t: Throwable) {
                val cached = prefs.getInt("cp_balance", 0)
                tvUserCP.text = "$cached Cinemax Points (CP)"
            }
        })
    }

    /**
     * Builds the adapter around the shared list. Its click handler checks the claimed flag again
     * before launching the player.
     */
    private fun setupTrendingAdapter() {
        trendingContainer.layoutManager = LinearLayoutManager(this)
        trendingAdapter = TrendingMusicAdapter(trendingMusicList) { track ->
            val isClaimed = prefs.getBoolean("claimed_music_${track.id}", false)
            if (isClaimed) {
                Snackbar.make(findViewById<View>(android.R.id.content), "Already earned CP for this song!", Snackbar.LENGTH_SHORT).show()
            } else {
                val intent = Intent(this, MusicPlayerActivity::class.java)
                intent.putExtra("music_id", track.id)
                intent.putExtra("title", track.title)
                intent.putExtra("artist", track.artist)
                intent.putExtra("audio_url", track.audio_url)
                intent.putExtra("points", track.points)
                // The track's watch_seconds is passed under the extra name "watch_duration".
                intent.putExtra("watch_duration", track.watch_seconds)
                startActivity(intent)
            }
        }
        trendingContainer.adapter = trendingAdapter
    }

    /**
     * showShimmer must run first: it resets both loaded flags before either request starts.
     * Callbacks arrive on the main thread, so neither can run until this method returns.
     */
    private fun loadData() {
        showShimmer()
        loadGenres()
        loadTrendingMusic()
    }

    /**
     * Hides the real content behind the placeholders and marks both sections as not yet loaded.
     */
    private fun showShimmer() {
        shimmerGenres.visibility = View.VISIBLE
        shimmerTrending.visibility = View.VISIBLE
        genresScrollView.visibility = View.GONE
        trendingContainer.visibility = View.GONE
        shimmerGenres.startShimmer()
        shimmerTrending.startShimmer()
        genresLoaded = false
        trendingLoaded = false
    }

    // Only reveals the content once both genres and trending music have finished loading
    private fun hideShimmer() {
        // Trace: if genres answer first, genresLoaded becomes true but trendingLoaded is false, so
        // nothing changes. When trending answers, both flags are true and both sections appear.
        // Failures set their flag too, so the placeholders never stay on screen.
        if (genresLoaded && trendingLoaded) {
            shimmerGenres.visibility = View.GONE
            shimmerTrending.visibility = View.GONE
            shimmerGenres.stopShimmer()
            shimmerTrending.stopShimmer()
            genresScrollView.visibility = View.VISIBLE
            trendingContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Builds one card per genre into the horizontal container and marks genres as loaded whatever
     * the outcome.
     */
    private fun loadGenres() {
        RetrofitClient.getInstance().getGenres().enqueue(object : Callback<ApiResponse<List<Genre>>> {
            override fun onResponse(call: Call<ApiResponse<List<Genre>>>, response: Response<ApiResponse<List<Genre>>>) {
                // Glide refuses loads for a destroyed activity, so a late answer is dropped
                if (isDestroyed) return
                if (response.isSuccessful && response.body()?.success == true) {
                    val genres = response.body()?.data ?: emptyList()
                    // Old cards are removed first, so a repeated load replaces the row rather than
                    // appending to it.
                    genresContainer.removeAllViews()
                    for (genre in genres) {
                        // Inflating with attachToRoot=false keeps the container's layout params;
                        // the card is added explicitly below.
                        val itemView = LayoutInflater.from(this@StreamingZoneActivity).inflate(R.layout.item_genre_card, genresContainer, false)
                        val ivIcon = itemView.findViewById<ImageView>(R.id.ivGenreIcon)
                        val tvGenreName = itemView.findViewById<TextView>(R.id.tvGenreName)
                        val tvSeeAll = itemView.findViewById<TextView>(R.id.tvSeeAllGenre)
                        tvGenreName.text = genre.name
                        Glide.with(this@StreamingZoneActivity)
                            .load(genre.icon_url)
                            .placeholder(R.drawable.ic_music)
                            .error(R.drawable.ic_music)
                            .into(ivIcon)
                        // The whole card and its "see all" label open the same screen, with the
                        // genre name as both title and filter.
                        itemView.setOnClickListener {
                            val intent = Intent(this@StreamingZoneActivity, SeeAllMusicActivity::class.java)
                            intent.putExtra("title", genre.name)
                            intent.putExtra("genre", genre.name)
                            startActivity(intent)
                        }
                        tvSeeAll.setOnClickListener {
                            val intent = Intent(this@StreamingZoneActivity, SeeAllMusicActivity::class.java)
                            intent.putExtra("title", genre.name)
                            intent.putExtra("genre", genre.name)
                            startActivity(intent)
                        }
                        genresContainer.addView(itemView)
                    }
                }
                // Reached even on an unsuccessful response, so the shimmer ends and shows an empty
                // row.
                genresLoaded = true
                hideShimmer()
            }
            override fun onFailure(call: Call<ApiResponse<List<Genre>>>, t: Throwable) {
                genresLoaded = true
                hideShimmer()
            }
        })
    }

    /**
     * Initial trending load; it swaps the shared list's contents and then signals the shimmer
     * logic.
     */
    private fun loadTrendingMusic() {
        RetrofitClient.getInstance().getTrendingMusic().enqueue(object : Callback<ApiResponse<List<MusicTrack>>> {
            override fun onResponse(call: Call<ApiResponse<List<MusicTrack>>>, response: Response<ApiResponse<List<MusicTrack>>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    val trending = response.body()?.data ?: emptyList()
                    trendingMusicList.clear()
                    trendingMusicList.addAll(trending)
                    // A full notify is used because the entire list content has been replaced.
                    trendingAdapter?.notifyDataSetChanged()
                }
                trendingLoaded = true
                hideShimmer()
            }
            override fun onFailure(call: Call<ApiResponse<List<MusicTrack>>>, t: Throwable) {
                trendingLoaded = true
                hideShimmer()
            }
        })
    }

    // Reloads the list on resume so newly claimed tracks show their claimed state
    private fun refreshTrendingMusic() {
        // Only for signed-in users. A failure keeps the current list and never touches the
        // shimmer.
        if (userId == 0) return
        RetrofitClient.getInstance().getTrendingMusic().enqueue(object : Callback<ApiResponse<List<MusicTrack>>> {
            override fun onResponse(call: Call<ApiResponse<List<MusicTrack>>>, response: Response<ApiResponse<List<MusicTrack>>>) {
                if (response.isSuccessful && response.body()?.success == true) {
                    val trending = response.body()?.data ?: emptyList()
                    trendingMusicList.clear()
                    trendingMusicList.addAll(trending)
                    trendingAdapter?.notifyDataSetChanged()
                }
            }
            override fun onFailure(call: Call<ApiResponse<List<MusicTrack>>>, t: Throwable) {}
        })
    }

    /**
     * Removing all callbacks and messages stops the balance chain. Requests already enqueued with
     * Retrofit still complete.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Declared inner so bind can read the activity's prefs and its content view for the snackbar.
     */
    inner class TrendingMusicAdapter(
        private val musicList: List<MusicTrack>,
        private val onItemClick: (MusicTrack) -> Unit
    ) : RecyclerView.Adapter<TrendingMusicAdapter.TrendingViewHolder>() {

        inner class TrendingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val ivCover: ImageView = itemView.findViewById(R.id.ivCover)
            /**
             * Despite its name this is a TextView, used to show an emoji when a track has no
             * cover.
             */
            private val ivMusicIcon: TextView = itemView.findViewById(R.id.ivMusicIcon)
            private val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
            private val tvArtist: TextView = itemView.findViewById(R.id.tvArtist)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)
            private val tvDuration: TextView = itemView.findViewById(R.id.tvDuration)
            private val btnPlay: TextView = itemView.findViewById(R.id.btnPlay)
            private val tvCheckmark: TextView = itemView.findViewById(R.id.tvCheckmark)
            private val tvClaimedBadge: TextView = itemView.findViewById(R.id.tvClaimedBadge)

            /**
             * Every visibility is set in both branches because holders are recycled. Without that,
             * a reused row would keep the previous track's cover or claimed state.
             */
            fun bind(track: MusicTrack) {
                tvTitle.text = track.title
                tvArtist.text = track.artist
                tvPoints.text = "${track.points} CP"
                tvDuration.text = track.getFormattedWatchTime()

                val coverUrl = track.cover_image
                // A null or empty cover URL selects the emoji fallback instead of a Glide load.
                val hasCover = !coverUrl.isNullOrEmpty()
                if (hasCover) {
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

                // Read at bind time, so a claim recorded elsewhere shows only after a rebind,
                // which onResume's refresh triggers.
                val isClaimed = prefs.getBoolean("claimed_music_${track.id}", false)

                // Claimed rows hide the play button and points and show the checkmark and badge.
                // The button is also disabled as a second guard.
                if (isClaimed) {
                    btnPlay.visibility = View.GONE
                    tvPoints.visibility = View.GONE
                    tvCheckmark.visibility = View.VISIBLE
                    tvClaimedBadge.visibility = View.VISIBLE
                    btnPlay.isEnabled = false
                } else {
                    btnPlay.visibility = View.VISIBLE
                    btnPlay.isEnabled = true
                    tvPoints.visibility = View.VISIBLE
                    tvCheckmark.visibility = View.GONE
                    tvClaimedBadge.visibility = View.GONE
                }

                // isClaimed is captured from this bind. Unclaimed clicks go to onItemClick, which
                // reads the preference again before opening the player.
                btnPlay.setOnClickListener {
                    if (isClaimed) {
                        Snackbar.make(this@StreamingZoneActivity.findViewById<View>(android.R.id.content), "You already earned CP for this song!", Snackbar.LENGTH_SHORT).show()
                    } else {
                        onItemClick(track)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrendingViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_trending_music, parent, false)
            return TrendingViewHolder(view)
        }

        override fun onBindViewHolder(holder: TrendingViewHolder, position: Int) {
            // musicList is the activity's trendingMusicList, so positions track whatever the last
            // load put there.
            holder.bind(musicList[position])
        }

        override fun getItemCount(): Int = musicList.size
    }
}
