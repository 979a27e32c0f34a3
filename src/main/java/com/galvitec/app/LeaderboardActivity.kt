/*
 * Shows a points leaderboard: the top three entries on a podium, the rest in a list, and the
 * signed-in user's own rank and points. onCreate binds the views, reads the user id from shared
 * preferences, builds the drawer menu, and starts loading both the profile and the leaderboard.
 * While the activity is resumed, a main-thread Handler reloads the leaderboard every 10 seconds;
 * onPause removes it. Each successful load replaces leaderboardList, and showPodium, setupAdapter
 * and updateUserRank then all read from that list. The current user's podium stand pulses, and its
 * animators are kept as view tags so later loads and onDestroy can cancel them.
 */
package com.galvitec.app

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvitec.app.adapters.DrawerMenuAdapter
import com.galvitec.app.adapters.DrawerMenuItem
import com.galvitec.app.adapters.DrawerSubMenuItem
import com.galvitec.app.adapters.LeaderboardAdapter
import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.LeaderboardUser
import com.galvitec.app.models.User
import com.facebook.shimmer.ShimmerFrameLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LeaderboardActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var menuIcon: ImageView
    private lateinit var drawerMenuRecyclerView: RecyclerView
    private lateinit var rvLeaderboard: RecyclerView
    private lateinit var shimmerLeaderboard: ShimmerFrameLayout

    private lateinit var tvUserRank: TextView
    private lateinit var tvUserPoints: TextView
    private lateinit var progressBar: ProgressBar

    private lateinit var podiumContainer: LinearLayout
    private lateinit var secondPlaceContainer: LinearLayout
    private lateinit var firstPlaceContainer: LinearLayout
    private lateinit var thirdPlaceContainer: LinearLayout

    private lateinit var tvSecondName: TextView
    private lateinit var tvSecondPoints: TextView
    private lateinit var tvSecondAvatar: TextView
    private lateinit var tvSecondRankNumber: TextView
    private lateinit var secondPodiumStand: CardView

    private lateinit var tvFirstName: TextView
    private lateinit var tvFirstPoints: TextView
    private lateinit var tvFirstAvatar: TextView
    private lateinit var tvFirstCrown: TextView
    private lateinit var tvFirstRankNumber: TextView
    private lateinit var firstPodiumStand: CardView

    private lateinit var tvThirdName: TextView
    private lateinit var tvThirdPoints: TextView
    private lateinit var tvThirdAvatar: TextView
    private lateinit var tvThirdRankNumber: TextView
    private lateinit var thirdPodiumStand: CardView

    /**
     * The same preferences file supplies user_id and the cached name and email fields. logout
     * wipes all of it.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("CinemaxPrefs", Context.MODE_PRIVATE) }
    /**
     * Holds the last successful load in server order, so the index gives the rank. Whether it is
     * empty decides shimmer versus progress bar, and whether a failed load shows a toast.
     */
    private val leaderboardList = mutableListOf<LeaderboardUser>()
    /**
     * 0 means no stored id. loadUserData then skips its request, and rank matching only finds
     * entries whose id is 0.
     */
    private var userId = 0

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each run reposts itself, so one post starts a chain that continues until removeCallbacks.
     * Because onCreate also calls loadLeaderboard, a fresh start sends two requests back to back.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            loadLeaderboard()
            // The delay is counted from when the request is queued, not from its reply, so slow
            // replies can overlap with the next request.
            handler.postDelayed(this, 10000) // Mis à jour toutes les 10s
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leaderboard)

        drawerLayout = findViewById(R.id.drawerLayout)
        menuIcon = findViewById(R.id.ivMenu)
        drawerMenuRecyclerView = findViewById(R.id.drawerMenuRecyclerView)
        rvLeaderboard = findViewById(R.id.rvLeaderboard)
        shimmerLeaderboard = findViewById(R.id.shimmerLeaderboard)
        tvUserRank = findViewById(R.id.tvUserRank)
        tvUserPoints = findViewById(R.id.tvUserPoints)
        progressBar = findViewById(R.id.progressBar)

        podiumContainer = findViewById(R.id.podiumContainer)
        secondPlaceContainer = findViewById(R.id.secondPlaceContainer)
        firstPlaceContainer = findViewById(R.id.firstPlaceContainer)
        thirdPlaceContainer = findViewById(R.id.thirdPlaceContainer)

        tvSecondName = findViewById(R.id.tvSecondName)
        tvSecondPoints = findViewById(R.id.tvSecondPoints)
        tvSecondAvatar = findViewById(R.id.tvSecondAvatar)
        tvSecondRankNumber = findViewById(R.id.tvSecondRankNumber)
        secondPodiumStand = findViewById(R.id.secondPodiumStand)

        tvFirstName = findViewById(R.id.tvFirstName)
        tvFirstPoints = findViewById(R.id.tvFirstPoints)
        tvFirstAvatar = findViewById(R.id.tvFirstAvatar)
        tvFirstCrown = findViewById(R.id.tvFirstCrown)
        tvFirstRankNumber = findViewById(R.id.tvFirstRankNumber)
        firstPodiumStand = findViewById(R.id.firstPodiumStand)

        tvThirdName = findViewById(R.id.tvThirdName)
        tvThirdPoints = findViewById(R.id.tvThirdPoints)
        tvThirdAvatar = findViewById(R.id.tvThirdAvatar)
        tvThirdRankNumber = findViewById(R.id.tvThirdRankNumber)
        thirdPodiumStand = findViewById(R.id.thirdPodiumStand)

        // A missing key yields 0, the no-user value that the loads and rank checks test against.
        userId = prefs.getInt("user_id", 0)

        // setupLeaderboard gives the list its layout manager before the first response can attach
        // an adapter.
        setupDrawerMenu()
        loadUserData()
        setupLeaderboard()
        loadLeaderboard()

        menuIcon.setOnClickListener {
            drawerLayout.openDrawer(androidx.core.view.GravityCompat.START)
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting on every resume is safe because onPause always removes the callback first, so
        // only one refresh chain runs at a time.
        startAutoRefresh()
    }

    override fun onPause() {
        super.onPause()
        stopAutoRefresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopAutoRefresh()
        shimmerLeaderboard.stopShimmer()
        // Resetting every stand cancels any infinite pulse animators still stored in the view
        // tags.
        listOf(firstPodiumStand, secondPodiumStand, thirdPodiumStand).forEach { applySpecialEffect(it, false) }
    }

    private fun startAutoRefresh() {
        handler.post(refreshRunnable)
    }

    private fun stopAutoRefresh() {
        handler.removeCallbacks(refreshRunnable)
    }

    private fun setupDrawerMenu() {
        drawerMenuRecyclerView.layoutManager = LinearLayoutManager(this)
        val menuItems = listOf(
            DrawerMenuItem(1, "Home", R.drawable.ic_home),
            DrawerMenuItem(2, "Movie Hub", R.drawable.ic_movie, listOf(DrawerSubMenuItem(21, "Movie Trailers", R.drawable.ic_movie), DrawerSubMenuItem(22, "YouTube Videos", R.drawable.ic_youtube))),
            DrawerMenuItem(3, "Streaming Zone", R.drawable.ic_music),
            DrawerMenuItem(4, "Leaderboard", R.drawable.ic_leaderboard),
            DrawerMenuItem(5, "Optional Activities", R.drawable.ic_adsense),
            DrawerMenuItem(7, "Invited Friends", R.drawable.ic_refer),
            DrawerMenuItem(8, "What is CP?", R.drawable.ic_info),
            DrawerMenuItem(6, "Settings", R.drawable.ic_settings, listOf(DrawerSubMenuItem(62, "Profile", R.drawable.ic_profile), DrawerSubMenuItem(61, "Logout", R.drawable.ic_logout)))
        )

        // The first callback gets top-level item ids and the second gets sub-item ids. Item 4 is
        // this screen, so it only closes the drawer.
        drawerMenuRecyclerView.adapter = DrawerMenuAdapter(menuItems, { itemId ->
            when(itemId) {
                // Ids not listed below, such as 2 and 6, just close the drawer.
                4 -> drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START)
                // Home and item 5 finish this activity, so Back does not return here; items 3, 7
                // and 8 leave it on the back stack.
                1 -> { startActivity(Intent(this, DashboardActivatedActivity::class.java)); finish() }
                5 -> { startActivity(Intent(this, AdsenseTasksActivity::class.java)); finish() }
                3 -> { startActivity(Intent(this, StreamingZoneActivity::class.java)); drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START) }
                7 -> { startActivity(Intent(this, ReferralActivity::class.java)); drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START) }
                8 -> { startActivity(Intent(this, WhatIsCPActivity::class.java)); drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START) }
                else -> drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START)
            }
        }, { subItemId ->
            when(subItemId) {
                // logout ends the task with finishAffinity, so the closeDrawer call after this
                // when block runs on a finishing activity.
                61 -> logout()
                62 -> startActivity(Intent(this, ProfileActivity::class.java))
                21 -> startActivity(Intent(this, MovieTrailersActivity::class.java))
                22 -> startActivity(Intent(this, YouTubeVideosActivity::class.java))
            }
            // This runs after every sub-item id, including ones not matched above.
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START)
        })
    }

    private fun loadUserData() {
        // With no stored id, the drawer header keeps whatever text the layout gives it.
        if(userId == 0) return
        RetrofitClient.getInstance().getUser(userId).enqueue(object: Callback<ApiResponse<User>> {
            override fun onResponse(call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>) {
                // A successful reply with null data leaves the header unchanged. Valid data is
                // also cached so that later failures can show it.
                if(response.isSuccessful && response.body()?.success == true) {
                    val user = response.body()?.data
                    if (user != null) {
                        findViewById<TextView>(R.id.drawerUserName).text = "${user.first_name} ${user.last_name}"
                        findViewById<TextView>(R.id.drawerUserEmail).text = user.email
                        // apply writes asynchronously, which is enough here because the values are
                        // only read again by the fallback branches.
                        prefs.edit().putString("first_name", user.first_name).putString("last_name", user.last_name).putString("email", user.email).apply()
                    }
                } else {
                    // Falls back to the cached profile, or to the getString defaults if nothing
                    // was ever cached. For example, with no cached values the name line reads
                    // "User " with a trailing space.
                    val firstName = prefs.getString("first_name", "User")
                    val lastName = prefs.getString("last_name", "")
                    val email = prefs.getString("email", "user@example.com")
                    findViewById<TextView>(R.id.drawerUserName).text = "$firstName $lastName"
                    findViewById<TextView>(R.id.drawerUserEmail).text = email
                }
            }
            // A network failure uses the same cached fallback as an unsuccessful reply.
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
        // Clearing removes user_id as well. finishAffinity closes this task's activities, so Back
        // cannot return to signed-in screens.
        prefs.edit().clear().apply()
        val intent = Intent(this, SignInActivity::class.java)
        startActivity(intent)
        finishAffinity()
    }

    private fun setupLeaderboard() {
        rvLeaderboard.layoutManager = LinearLayoutManager(this)
    }

    private fun loadLeaderboard() {
        // The first load shows the shimmer skeleton. Later refreshes keep the current content on
        // screen and show only the progress bar.
        if (leaderboardList.isEmpty()) showShimmer()
        if (leaderboardList.isNotEmpty()) progressBar.visibility = View.VISIBLE

        RetrofitClient.getInstance().getLeaderboard().enqueue(object : Callback<ApiResponse<List<LeaderboardUser>>> {
            override fun onResponse(call: Call<ApiResponse<List<LeaderboardUser>>>, response: Response<ApiResponse<List<LeaderboardUser>>>) {
                // A non-2xx reply, or success not true, keeps the previous list and views. Null
                // data becomes an empty list, which hides the podium and sets the rank to "--".
                if (response.isSuccessful && response.body()?.success == true) {
                    val users = response.body()?.data ?: emptyList()

                    // The list is replaced rather than merged, so entries dropped by the server
                    // disappear from the screen.
                    leaderboardList.clear()
                    leaderboardList.addAll(users)

                    showPodium()

                    // Ranks 4 and beyond go to the list. For example, 5 users give indices 3 and
                    // 4, and 3 or fewer give an empty list.
                    val restOfUsers = if (leaderboardList.size > 3) leaderboardList.subList(3, leaderboardList.size) else emptyList()
                    // A new adapter is built and attached on every successful load.
                    setupAdapter(restOfUsers)
                    updateUserRank()
                }

                // Runs for any reply, successful or not, so the loading indicators never stay on
                // after a response.
                hideShimmer()
                progressBar.visibility = View.GONE
            }

            // onFailure changes no views other than the indicators, so a failed refresh leaves the
            // last data on screen.
            override fun onFailure(call: Call<ApiResponse<List<LeaderboardUser>>>, t: Throwable) {
                hideShimmer()
                progressBar.visibility = View.GONE
                // Only the first load, when nothing is shown yet, produces a toast. Failed
                // refreshes stay silent.
                if (leaderboardList.isEmpty()) {
                    Toast.makeText(this@LeaderboardActivity, "Connection failed", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    // Fonction pour appliquer l'effet SPÉCIAL si c'est l'utilisateur connecté
    private fun applySpecialEffect(cardView: CardView, isCurrentUser: Boolean) {
        // The animators are stored as view tags so a later call can find and cancel them.
        if (isCurrentUser) {
            // Stop the pulse that an earlier load started before starting a new one
            (cardView.getTag(R.id.tag_anim_scale_x) as? ObjectAnimator)?.cancel()
            (cardView.getTag(R.id.tag_anim_scale_y) as? ObjectAnimator)?.cancel()
            // On applique le background de l'effet actif
            cardView.background = ContextCompat.getDrawable(this, R.drawable.podium_stand_active_effect)
            // 16 is the highlighted elevation, and the reset branch restores 6.
            cardView.cardElevation = 16f // Plus d'ombre de base

            // On ajoute un souffle en boucle pour attirer l'oeil
            val pulseX = ObjectAnimator.ofFloat(cardView, "scaleX", 1.0f, 1.05f, 1.0f).apply {
                duration = 800
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
            }
            val pulseY = ObjectAnimator.ofFloat(cardView, "scaleY", 1.0f, 1.05f, 1.0f).apply {
                duration = 800
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
            }
            pulseX.start()
            pulseY.start()
            // The tags let the next call or the reset branch find these animators and cancel them.
            cardView.setTag(R.id.tag_anim_scale_x, pulseX)
            cardView.setTag(R.id.tag_anim_scale_y, pulseY)
        } else {
            // Reset de l'effet
            cardView.background = null
            // 6 is the normal elevation, matching the 16 used for the highlighted stand.
            cardView.cardElevation = 6f
            // Arrêter les anims précédentes s'il y en a
            (cardView.getTag(R.id.tag_anim_scale_x) as? ObjectAnimator)?.cancel()
            (cardView.getTag(R.id.tag_anim_scale_y) as? ObjectAnimator)?.cancel()
            // After cancel, the scale can be left at an in-between value, so the tags are cleared
            // and the scale is set back to 1.0.
            cardView.setTag(R.id.tag_anim_scale_x, null)
            cardView.setTag(R.id.tag_anim_scale_y, null)
            cardView.scaleX = 1.0f
            cardView.scaleY = 1.0f
        }
    }

    /**
     * Relies on leaderboardList being sorted by rank. It only fills the stands for the entries
     * that exist.
     */
    private fun showPodium() {
        if (leaderboardList.isEmpty()) {
            podiumContainer.visibility = View.GONE
            return
        }
        podiumContainer.visibility = View.VISIBLE

        // Gives the uppercase first character of the name, or "U" for an empty name. For example,
        // "ana" gives "A".
        val getFirstLetter = { name: String -> if (name.isNotEmpty()) name[0].toString().uppercase() else "U" }

        // Three or more entries fill all three stands, two entries hide the third stand, and one
        // entry shows only first place.
        if (leaderboardList.size >= 3) {
            firstPlaceContainer.visibility = View.VISIBLE
            secondPlaceContainer.visibility = View.VISIBLE
            thirdPlaceContainer.visibility = View.VISIBLE

            val first = leaderboardList[0]
            val second = leaderboardList[1]
            val third = leaderboardList[2]

            tvFirstName.text = first.first_name
            tvFirstPoints.text = "${first.total_points} CP"
            tvFirstAvatar.text = getFirstLetter(first.first_name)
            tvFirstRankNumber.text = "1"
            tvFirstCrown.text = "👑"
            // Each visible stand gets either the pulse or the reset, depending on whether its id
            // matches userId.
            applySpecialEffect(firstPodiumStand, first.id == userId)

            tvSecondName.text = second.first_name
            tvSecondPoints.text = "${second.total_points} CP"
            tvSecondAvatar.text = getFirstLetter(second.first_name)
            tvSecondRankNumber.text = "2"
            applySpecialEffect(secondPodiumStand, second.id == userId)

            tvThirdName.text = third.first_name
            tvThirdPoints.text = "${third.total_points} CP"
            tvThirdAvatar.text = getFirstLetter(third.first_name)
            tvThirdRankNumber.text = "3"
            applySpecialEffect(thirdPodiumStand, third.id == userId)

        } else if (leaderboardList.size == 2) {
            firstPlaceContainer.visibility = View.VISIBLE
            secondPlaceContainer.visibility = View.VISIBLE
            // The hidden third stand is not passed to applySpecialEffect here, so its earlier
            // effect state is left as it was.
            thirdPlaceContainer.visibility = View.GONE

            val first = leaderboardList[0]
            val second = leaderboardList[1]

            tvFirstName.text = first.first_name
            tvFirstPoints.text = "${first.total_points} CP"
            tvFirstAvatar.text = getFirstLetter(first.first_name)
            tvFirstRankNumber.text = "1"
            tvFirstCrown.text = "👑"
            applySpecialEffect(firstPodiumStand, first.id == userId)

            tvSecondName.text = second.first_name
            tvSecondPoints.text = "${second.total_points} CP"
            tvSecondAvatar.text = getFirstLetter(second.first_name)
            tvSecondRankNumber.text = "2"
            applySpecialEffect(secondPodiumStand, second.id == userId)

        } else if (leaderboardList.size == 1) {
            firstPlaceContainer.visibility = View.VISIBLE
            // Only the first stand is updated in this branch. The hidden stands keep their old
            // text.
            secondPlaceContainer.visibility = View.GONE
            thirdPlaceContainer.visibility = View.GONE

            val first = leaderboardList[0]

            tvFirstName.text = first.first_name
            tvFirstPoints.text = "${first.total_points} CP"
            tvFirstAvatar.text = getFirstLetter(first.first_name)
            tvFirstRankNumber.text = "1"
            tvFirstCrown.text = "👑"
            applySpecialEffect(firstPodiumStand, first.id == userId)
        }
    }

    /**
     * The podium is hidden too. hideShimmer does not show it again, so only showPodium restores it
     * after a successful load.
     */
    private fun showShimmer() {
        shimmerLeaderboard.visibility = View.VISIBLE
        shimmerLeaderboard.startShimmer()
        rvLeaderboard.visibility = View.GONE
        podiumContainer.visibility = View.GONE
    }

    /**
     * Stopping the shimmer when it is hidden avoids running its animation for an invisible view.
     */
    private fun hideShimmer() {
        shimmerLeaderboard.visibility = View.GONE
        shimmerLeaderboard.stopShimmer()
        rvLeaderboard.visibility = View.VISIBLE
    }

    private fun setupAdapter(users: List<LeaderboardUser>) {
        // A new adapter receives only the entries below the podium, along with userId.
        val adapter = LeaderboardAdapter(this, users, userId, 4)
        rvLeaderboard.adapter = adapter
    }

    private fun updateUserRank() {
        // The rank comes from the position in the full list, one-based. For example, userPos 4
        // shows "#5". If there is no match, the rank is "--" and the points are "0 CP".
        val userPos = leaderboardList.indexOfFirst { it.id == userId }
        if (userPos != -1) {
            val user = leaderboardList[userPos]
            tvUserRank.text = "#${userPos + 1}"
            tvUserPoints.text = "${user.total_points} CP"
        } else {
            tvUserRank.text = "--"
            tvUserPoints.text = "0 CP"
        }
    }
}
