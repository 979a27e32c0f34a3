/*
 * Shows optional ad tasks fetched from the server, grouped into one card per task type, next to a
 * navigation drawer. onCreate binds the views and reads the user id and activation flag from
 * shared preferences. It then builds the drawer, loads the tasks and starts a handler loop that
 * reloads them every 30 seconds until onDestroy. Each load cancels any call still in flight, shows
 * a shimmer placeholder, drops video and image tasks, updates the two summary counters and
 * rebuilds the cards; each card has its own AdTaskAdapter, tracked so it can be cleaned up.
 * Tapping a task claims its reward, and a successful claim records completion in preferences and
 * reloads the list, so the task shows as completed.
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
import android.widget.Button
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
import com.galvitec.app.adapters.AdTaskAdapter
import com.galvitec.app.adapters.DrawerMenuAdapter
import com.galvitec.app.adapters.DrawerMenuItem
import com.galvitec.app.adapters.DrawerSubMenuItem
import com.galvitec.app.api.RetrofitClient
import com.galvitec.app.models.AdTask
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.RewardRequest
import com.galvitec.app.models.RewardResponse
import com.facebook.shimmer.ShimmerFrameLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AdsenseTasksActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var menuIcon: ImageView
    private lateinit var drawerMenuRecyclerView: RecyclerView
    private lateinit var categoriesContainer: LinearLayout
    private lateinit var shimmerAdTasks: ShimmerFrameLayout
    private lateinit var tvClickables: TextView
    private lateinit var tvTotalEstimatedEarnings: TextView

    /**
     * Stays 0 when no id is stored, and is sent as-is in every reward request.
     */
    private var userId = 0
    private var restrictDrawer = false
    /**
     * Read once in onCreate, so a change made while this screen is open only takes effect after it
     * is recreated; it picks the dashboard to return to and which drawer items open the activation
     * dialog instead of a screen.
     */
    private var isUserActivated = false  // ← Track activation
    /**
     * Lazy, so the file is opened on first use, after the Context is ready; the same file holds
     * the profile fields, the activation flag and the per-task completion flags.
     */
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("CinemaxPrefs", Context.MODE_PRIVATE)
    }

    // Keep track of adapters for cleanup
    private val adapters = mutableListOf<AdTaskAdapter>()

    // Refresh mechanism for new ads (every 30 seconds)
    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Assigned in startAutoRefresh, which onCreate calls, and read by stopAutoRefresh in
     * onDestroy.
     */
    private lateinit var refreshRunnable: Runnable
    private val REFRESH_INTERVAL_MS = 30_000L

    // Track current network call
    private var currentAdCall: retrofit2.Call<ApiResponse<List<AdTask>>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_adsense_tasks)

        // Initialize views
        drawerLayout = findViewById(R.id.drawerLayout)
        menuIcon = findViewById(R.id.ivMenu)
        drawerMenuRecyclerView = findViewById(R.id.drawerMenuRecyclerView)
        categoriesContainer = findViewById(R.id.categoriesContainer)
        shimmerAdTasks = findViewById(R.id.shimmerAdTasks)
        tvClickables = findViewById(R.id.tvClickables)
        tvTotalEstimatedEarnings = findViewById(R.id.tvTotalEstimatedEarnings)

        userId = prefs.getInt("user_id", 0)
        restrictDrawer = intent.getBooleanExtra("restrict_drawer", false)
        isUserActivated = prefs.getBoolean("user_activated", false)  // ← Check activation

        // Setup drawer
        setupDrawerMenu()

        // Load ads immediately
        loadAdTasks()

        // Start periodic refresh for new ads
        startAutoRefresh()

        // Menu click
        menuIcon.setOnClickListener {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                drawerLayout.openDrawer(GravityCompat.START)
            }
        }

        // Back handler - close the drawer, otherwise go straight to dashboard
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Registered with this activity as owner, so it replaces the default Back behavior:
            // Back closes an open drawer first and otherwise always opens a dashboard rather than
            // returning to whichever screen launched this one.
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
     * CLEAR_TOP brings an existing instance of the chosen dashboard forward and drops the
     * activities above it. finish removes this screen in both branches, and only the non-activated
     * dashboard is told to restrict its drawer.
     */
    private fun goBackToDashboard() {
        if (isUserActivated) {
            // Go directly to DashboardActivated
            val intent = Intent(this, DashboardActivatedActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        } else {
            // Go directly to regular DashboardActivity
            val intent = Intent(this, DashboardActivity::class.java)
            intent.putExtra("restrict_drawer", true)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        finish()
    }

    // ========== AUTO REFRESH FOR NEW ADS ==========

    private fun startAutoRefresh() {
        // Re-posts itself after each run, so at most one callback is pending at a time; the
        // isFinishing/isDestroyed check ends the loop if a callback fires after the activity is
        // closing.
        refreshRunnable = Runnable {
            if (!isFinishing && !isDestroyed) {
                loadAdTasks()
                // Schedule next refresh
                refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS)
            }
        }
        // The first reload comes after the full interval, because onCreate has already loaded
        // once.
        refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MS)
    }

    private fun stopAutoRefresh() {
        refreshHandler.removeCallbacks(refreshRunnable)
    }

    /**
     * Stops the loop first so no new load can start, then cancels the pending fetch so its
     * callback does not touch views. Reward calls are not tracked here and rely on their own
     * isFinishing checks.
     */
    override fun onDestroy() {
        stopAutoRefresh()
        currentAdCall?.cancel()  // ✅ Cancel any pending ad task load
        adapters.forEach { adapter ->
            adapter.cleanup()  // ✅ Clean up all adapters
        }
        super.onDestroy()
    }

    // ========== DRAWER MENU SETUP ==========

    private fun setupDrawerMenu() {
        drawerMenuRecyclerView.layoutManager = LinearLayoutManager(this)

        // Click handlers switch on these ids, not on list position; the list puts 7 and 8 before 6
        // so Settings appears last. Sub item ids are the parent id followed by a digit.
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

        // Both callbacks close the drawer after their when block, so the explicit closeDrawer
        // calls in branch 5 and in else only repeat it. An unmatched sub item id does nothing
        // beyond closing the drawer.
        val adapter = DrawerMenuAdapter(
            menuItems = menuItems,
            onItemClick = { itemId ->
                when (itemId) {
                    // Same routing as goBackToDashboard.
                    1 -> {
                        // Home - Go back to appropriate dashboard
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
                    // Apart from Home and What is CP, this is the only route that opens without
                    // the activation check.
                    3 -> {
                        val intent = Intent(this, StreamingZoneActivity::class.java)
                        intent.putExtra("restrict_drawer", true)
                        startActivity(intent)
                        finish()
                    }
                    4 -> {
                        // ✅ Check activation before accessing Leaderboard
                        if (isUserActivated) {
                            val intent = Intent(this, LeaderboardActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            showActivationRequiredDialog("Leaderboard")
                        }
                    }
                    // Item 5 is this screen, so it only closes the drawer.
                    5 -> {
                        drawerLayout.closeDrawer(GravityCompat.START)
                    }
                    // Unlike most routes, this one and items 8 and 62 do not finish, so Back from
                    // the opened screen returns here.
                    7 -> {
                        // ✅ Check activation before accessing Invited Friends
                        if (isUserActivated) {
                            val intent = Intent(this, ReferralActivity::class.java)
                            startActivity(intent)
                        } else {
                            showActivationRequiredDialog("Invited Friends")
                        }
                    }
                    8 -> startActivity(Intent(this, WhatIsCPActivity::class.java))
                    else -> {
                        drawerLayout.closeDrawer(GravityCompat.START)
                    }
                }
                drawerLayout.closeDrawer(GravityCompat.START)
            },
            onSubItemClick = { subItemId ->
                when (subItemId) {
                    // Both sub items open the same trailers screen.
                    21, 22 -> {
                        // ✅ Check activation before accessing Movie Trailers and Movie Hub features
                        if (isUserActivated) {
                            val intent = Intent(this, MovieTrailersActivity::class.java)
                            intent.putExtra("restrict_drawer", true)
                            startActivity(intent)
                            finish()
                        } else {
                            showActivationRequiredDialog("Movie Hub Feature")
                        }
                    }
                    61 -> logout()
                    62 -> {
                        // ✅ Check activation before accessing Profile
                        if (isUserActivated) {
                            startActivity(Intent(this, ProfileActivity::class.java))
                        } else {
                            showActivationRequiredDialog("Profile")
                        }
                    }
                }
                drawerLayout.closeDrawer(GravityCompat.START)
            }
        )
        drawerMenuRecyclerView.adapter = adapter

        // Missing keys fall back to the defaults; with no last name stored, the displayed name is
        // the first name plus a trailing space.
        val firstName = prefs.getString("first_name", "User")
        val lastName = prefs.getString("last_name", "")
        val email = prefs.getString("email", "user@example.com")
        findViewById<TextView>(R.id.drawerUserName).text = "$firstName $lastName"
        findViewById<TextView>(R.id.drawerUserEmail).text = email
    }

    // ========== ACTIVATION DIALOG ==========

    private fun showActivationRequiredDialog(featureName: String) {
        // Inflated with a null root, so the layout's root params are not applied and the dialog
        // sizes the view.
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_activation, null)
        val dialogTitle = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val dialogMessage = dialogView.findViewById<TextView>(R.id.dialogMessage)
        val btnLater = dialogView.findViewById<Button>(R.id.btnLater)
        val btnContact = dialogView.findViewById<Button>(R.id.btnContact)

        dialogTitle.text = "Activation Required"
        // Only the feature name varies; for example, Leaderboard makes the message end with
        // "including Leaderboard."
        dialogMessage.text = "You're half way there already! Reach out to support to complete account activation and gain access to all premium features including $featureName."

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // A transparent window background lets the custom layout's own background show instead of
        // the default dialog frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        btnLater.setOnClickListener {
            dialog.dismiss()
        }

        // Dismisses before leaving so the dialog is not left attached to this activity's window.
        btnContact.setOnClickListener {
            dialog.dismiss()
            openTelegram()
        }

        dialog.show()
    }

    private fun openTelegram() {
        val TELEGRAM_LINK = "https://t.me/example_support"
        // ACTION_VIEW hands the URL to any app that can open it; if none can, startActivity throws
        // and the catch shows a toast instead of crashing.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_LINK)))
        } catch (e: Exception) {
            Toast.makeText(this, "Could not open the link", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Clears every preference, including the user id, the activation flag and all
     * ad_task_completed flags. finishAffinity then closes this activity and those below it in the
     * task, so Back cannot reach signed-in screens.
     */
    private fun logout() {
        prefs.edit().clear().apply()
        startActivity(Intent(this, SignInActivity::class.java))
        finishAffinity()
    }

    // ========== AD TASKS (with cancellation support) ==========

    private fun loadAdTasks() {
        // Cancelling first stops an older, slower response from overwriting a newer one; the
        // refresh loop, onCreate and each successful claim all come through here.
        currentAdCall?.cancel()  // ✅ Cancel previous call if still in flight
        // Hides the cards while loading, so each 30-second refresh briefly replaces the list with
        // the placeholder.
        showShimmer()

        currentAdCall = RetrofitClient.instance.getAds()
        currentAdCall?.enqueue(object : Callback<ApiResponse<List<AdTask>>> {
            override fun onResponse(
                call: Call<ApiResponse<List<AdTask>>>,
                response: Response<ApiResponse<List<AdTask>>>
            ) {
                if (!isFinishing && !isDestroyed) {  // ✅ Don't update if activity is finishing
                    // Needs both an HTTP 2xx status and the body's own success flag; a 200 with
                    // success false takes the error branch and shows the empty message.
                    if (response.isSuccessful && response.body()?.success == true) {
                        // A null body or null data becomes an empty list, which displays the
                        // empty-state text.
                        val allTasks = response.body()?.data ?: emptyList()

                        // Filter out video and image ads
                        val filteredTasks = allTasks.filter {
                            // Example: types link, video, iframe and image leave link and iframe.
                            // Filtering before updateStatistics keeps the counters in step with
                            // the cards shown.
                            it.type != "video" && it.type != "image"
                        }

                        updateStatistics(filteredTasks)
                        displayGroupedTasks(filteredTasks)
                    } else {
                        Toast.makeText(this@AdsenseTasksActivity, "Failed to load tasks", Toast.LENGTH_SHORT).show()
                        displayGroupedTasks(emptyList())
                    }
                    hideShimmer()
                }
                // Cleared even when the activity is finishing, since this call has completed.
                currentAdCall = null
            }

            override fun onFailure(call: Call<ApiResponse<List<AdTask>>>, t: Throwable) {
                // Returning before clearing currentAdCall matters: by now it points at the newer
                // call, which onDestroy or the next load must still be able to cancel.
                if (call.isCanceled) return  // A newer load replaced this one
                if (!isFinishing && !isDestroyed) {  // ✅ Don't update if activity is finishing
                    hideShimmer()
                    Toast.makeText(this@AdsenseTasksActivity, "Connection failed", Toast.LENGTH_SHORT).show()
                    displayGroupedTasks(emptyList())
                }
                currentAdCall = null
            }
        })
    }

    private fun updateStatistics(tasks: List<AdTask>) {
        // Only link and iframe count as clickable, while points sum over every remaining type;
        // link 5, iframe 10 and banner 3 show 2 and 18 CP.
        val linkAds = tasks.count { it.type == "link" || it.type == "iframe" }
        val totalPoints = tasks.sumOf { it.points }

        tvClickables.text = linkAds.toString()
        tvTotalEstimatedEarnings.text = "$totalPoints CP"
    }

    private fun displayGroupedTasks(tasks: List<AdTask>) {
        // Each rebuild starts from scratch. Old adapters are cleaned up before the list is
        // cleared, so none is dropped without cleanup.
        categoriesContainer.removeAllViews()
        adapters.forEach { it.cleanup() }
        adapters.clear()

        // Reached on an empty result, on a failed response and on a network failure.
        if (tasks.isEmpty()) {
            val emptyText = TextView(this).apply {
                text = "✨ No optional activities available at the moment. Check back later!"
                textSize = 14f
                setTextColor(resources.getColor(android.R.color.white, null))
                gravity = android.view.Gravity.CENTER
                setPadding(0, 40, 0, 40)
            }
            categoriesContainer.addView(emptyText)
            return
        }

        // Group tasks by type
        val groupedTasks = tasks.groupBy { it.type }

        for ((type, taskList) in groupedTasks) {
            // Create section
            val sectionCard = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.card_dark_background)
                setPadding(16, 16, 16, 16)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 0, 0, 20)
                }
            }

            // Section Title
            val sectionTitle = TextView(this).apply {
                // capitalize uppercases the first character, so type banner is titled Banner Ads.
                text = when (type) {
                    "link" -> "🔗 Clickable ads section"
                    "iframe" -> "📦 Interactive Ads"
                    else -> "📢 ${type.capitalize()} Ads"
                }
                textSize = 18f
                setTextColor(resources.getColor(R.color.gold, null))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setPadding(0, 0, 0, 8)
            }
            sectionCard.addView(sectionTitle)

            // Section Stats
            val totalEarnings = taskList.sumOf { it.points }
            val statsText = TextView(this).apply {
                text = "💰 Total Points to Collect: $totalEarnings CP"
                textSize = 13f
                setTextColor(resources.getColor(android.R.color.white, null))
                setPadding(0, 0, 0, 16)
            }
            sectionCard.addView(statsText)

            // RecyclerView for tasks in this category, measured at full height
            val recyclerView = object : RecyclerView(this) {
                // Int.MAX_VALUE shr 2 (536870911) is the largest size that fits in the 30 size
                // bits of a MeasureSpec. Measuring with AT_MOST at that size makes the list as
                // tall as all its rows, so every row is laid out inside the outer scroll container
                // instead of being recycled.
                override fun onMeasure(widthSpec: Int, heightSpec: Int) {
                    val expandedHeightSpec = MeasureSpec.makeMeasureSpec(
                        Int.MAX_VALUE shr 2,
                        MeasureSpec.AT_MOST
                    )
                    super.onMeasure(widthSpec, expandedHeightSpec)
                }
            }.apply {
                layoutManager = LinearLayoutManager(this@AdsenseTasksActivity)
                // Turned off so scroll gestures go to the outer container rather than this fully
                // expanded list.
                isNestedScrollingEnabled = false

                // Collect completed task ids for this adapter
                val completedTaskIds = taskList.filter { task ->
                    prefs.getBoolean("ad_task_completed_${task.id}", false)
                }.map { it.id }.toSet()

                // Completion comes from the ad_task_completed_<id> preference written by
                // claimRewardForTask, so it survives reloads and restarts but is lost on logout.
                // Each adapter goes into adapters, to be cleaned up on the next rebuild or in
                // onDestroy.
                this.adapter = AdTaskAdapter(
                    taskList,
                    { task -> claimRewardForTask(task) },
                    completedTaskIds
                ).also { adapter ->
                    adapters.add(adapter)  // ✅ Track for cleanup
                }

                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }
            sectionCard.addView(recyclerView)

            categoriesContainer.addView(sectionCard)
        }
    }

    /**
     * Shimmer and cards are never visible together; every showShimmer is paired with hideShimmer
     * in both load callbacks, except when the activity is closing or the call was cancelled.
     */
    private fun showShimmer() {
        shimmerAdTasks.visibility = View.VISIBLE
        shimmerAdTasks.startShimmer()
        categoriesContainer.visibility = View.GONE
    }

    private fun hideShimmer() {
        shimmerAdTasks.visibility = View.GONE
        shimmerAdTasks.stopShimmer()
        categoriesContainer.visibility = View.VISIBLE
    }

    private fun claimRewardForTask(task: AdTask) {
        // userId is 0 if none is stored, and the points sent are the task's own value.
        val request = RewardRequest(userId, "task", task.id, task.points)
        RetrofitClient.instance.rewardAdPoints(request).enqueue(object : Callback<ApiResponse<RewardResponse>> {
            override fun onResponse(
                call: Call<ApiResponse<RewardResponse>>,
                response: Response<ApiResponse<RewardResponse>>
            ) {
                // The activity may be gone when the reply arrives; this call is not tracked or
                // cancelled, so these checks are its only guard.
                if (isFinishing || isDestroyed) return

                if (response.isSuccessful && response.body()?.success == true) {
                    // Written before the reload, so the rebuilt adapter reads this task as
                    // completed.
                    prefs.edit().putBoolean("ad_task_completed_${task.id}", true).apply()
                    Toast.makeText(this@AdsenseTasksActivity, "🎉 You earned ${task.points} CP!", Toast.LENGTH_SHORT).show()
                    loadAdTasks()
                } else {
                    // Any non-2xx status or success false lands here, and the task keeps its
                    // current state.
                    Toast.makeText(this@AdsenseTasksActivity, "Already completed or error", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<ApiResponse<RewardResponse>>, t: Throwable) {
                if (isFinishing || isDestroyed) return
                // Nothing is stored on failure, so the task can be claimed again.
                Toast.makeText(this@AdsenseTasksActivity, "Network error", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
