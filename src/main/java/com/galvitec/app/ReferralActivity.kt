/*
 * Shows the signed-in user's referral code, totals and the list of people they referred,
 * refreshing from the server every 30 seconds and on each resume. A refresh first calls the
 * check-and-award endpoint, which fills the code and totals. It then always chains to the
 * referral-list request, which hides the loading shimmer and refills the list that the inner
 * adapter reads. The user id is read once from shared preferences in onCreate, and a zero id skips
 * every network call. The activity also hosts a navigation drawer whose header comes from the
 * server or from cached preferences, plus copy, share and support-link actions.
 */
package com.galvitec.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.format.DateFormat
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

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
import com.galvitec.app.models.ApiResponse
import com.galvitec.app.models.ReferralItem
import com.galvitec.app.models.ReferralStats
import com.galvitec.app.models.User
import com.facebook.shimmer.ShimmerFrameLayout

import java.text.SimpleDateFormat
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ReferralActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var menuIcon: ImageView
    private lateinit var drawerMenuRecyclerView: RecyclerView
    private lateinit var tvReferralCode: TextView
    private lateinit var btnCopyCode: TextView
    private lateinit var tvTotalReferrals: TextView
    private lateinit var tvTotalEarned: TextView
    private lateinit var btnShare: TextView
    private lateinit var shimmerList: ShimmerFrameLayout
    private lateinit var rvReferrals: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var tvSupportText: TextView

    /**
     * Shared with the rest of the app: user_id is read here, the drawer header caches name and
     * email here, and logout wipes the whole file.
     */
    private val prefs by lazy { getSharedPreferences("CinemaxPrefs", MODE_PRIVATE) }
    /**
     * Zero means no signed-in user; loadUserData, checkAndAwardAndLoad and loadReferralList all
     * return early on it.
     */
    private var userId = 0
    private lateinit var adapter: ReferralAdapter
    /**
     * The adapter keeps this same list object, so updates must mutate it in place rather than
     * assign a new list.
     */
    private var referralList = mutableListOf<ReferralItem>()
    
    /**
     * Bound to the main looper, so the runnable and the UI changes it triggers run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val refreshRunnable = object : Runnable {
        override fun run() {
            // Once the activity is finishing, the runnable stops rescheduling itself, which ends
            // the loop even if it was not removed.
            if (!isFinishing && !isDestroyed) {
                checkAndAwardAndLoad()
                // Reposts itself after the load starts, not after it finishes, so a slow response
                // can overlap the next 30 000 ms tick.
                handler.postDelayed(this, 30000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views must exist before any findViewById below, and the lookups must run before the
        // auto-refresh touches them.
        setContentView(R.layout.activity_referral)

        // Initialize views
        drawerLayout = findViewById(R.id.drawerLayout)
        menuIcon = findViewById(R.id.ivMenu)
        drawerMenuRecyclerView = findViewById(R.id.drawerMenuRecyclerView)
        tvReferralCode = findViewById(R.id.tvReferralCode)
        btnCopyCode = findViewById(R.id.btnCopyCode)
        tvTotalReferrals = findViewById(R.id.tvTotalReferrals)
        tvTotalEarned = findViewById(R.id.tvTotalEarned)
        btnShare = findViewById(R.id.btnShare)
        shimmerList = findViewById(R.id.shimmerList)
        rvReferrals = findViewById(R.id.rvReferrals)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvSupportText = findViewById(R.id.tvSupportText)

        // Get user ID
        userId = prefs.getInt("user_id", 0)

        // Setup drawer menu
        setupDrawerMenu()
        // Runs before the list adapter exists; this is safe because it only writes to the drawer
        // header views.
        loadUserData()

        // Setup RecyclerView
        rvReferrals.layoutManager = LinearLayoutManager(this)
        // Must be assigned before startAutoRefresh, because its first run posts a request whose
        // callback calls adapter.notifyDataSetChanged.
        adapter = ReferralAdapter(referralList)
        rvReferrals.adapter = adapter

        // Start auto-refresh every 30 seconds
        startAutoRefresh()

        // Setup support link with clickable "support team"
        setupSupportLink()

        // Setup click listeners
        menuIcon.setOnClickListener {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START)
            } else {
                drawerLayout.openDrawer(GravityCompat.START)
            }
        }

        btnCopyCode.setOnClickListener {
            // Reads whatever the code view currently shows, so before the stats response arrives
            // this copies the layout's initial text.
            val code: String = tvReferralCode.text.toString()
            val clipboard: ClipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip: ClipData = ClipData.newPlainText("Referral Code", code)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Referral code copied!", Toast.LENGTH_SHORT).show()
        }

        btnShare.setOnClickListener {
            // Like the copy button, this uses the displayed code, not a stored value.
            val code: String = tvReferralCode.text.toString()
            val websiteLink = "https://app.example"
            
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_TEXT, "Join me on Example App! Use my referral code: $code\n\nDownload the App and start getting paid: $websiteLink")
                type = "text/plain"
            }
            startActivity(Intent.createChooser(shareIntent, "Share via"))
        }
    }

    override fun onResume() {
        super.onResume()
        // Adds one load per resume on top of the 30-second loop. Only onDestroy removes the
        // runnable, so the loop keeps running while the activity is paused.
        if (!isFinishing && !isDestroyed) {
            checkAndAwardAndLoad()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        stopAutoRefresh()
        // The isInitialized check covers the case where onCreate failed before assigning the
        // shimmer view.
        if (::shimmerList.isInitialized) shimmerList.stopShimmer()
    }

    private fun startAutoRefresh() {
        handler.post(refreshRunnable)
    }

    private fun stopAutoRefresh() {
        handler.removeCallbacks(refreshRunnable)
    }

    /**
     * Only the first occurrence of the exact, case-sensitive keyword becomes a link; if it is
     * absent the text is left unchanged. For example, with "Contact our support team", startIndex
     * is 12 and endIndex is 24.
     */
    private fun setupSupportLink() {
        val fullText = tvSupportText.text.toString()
        val keyword = "support team"
        val startIndex = fullText.indexOf(keyword)
        
        if (startIndex != -1) {
            val spannable = SpannableString(fullText)
            val endIndex = startIndex + keyword.length
            
            // Make "support team" clickable
            val clickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val telegramIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_support"))
                    try {
                        // Any failure to start the viewer is caught and shown as a toast instead
                        // of crashing.
                        startActivity(telegramIntent)
                    } catch (e: Exception) {
                        Toast.makeText(this@ReferralActivity, "Could not open the link", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing if text is later inserted at
            // either edge.
            spannable.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            
            // Color it to make it look like a link
            spannable.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, android.R.color.holo_orange_light)),
                startIndex, endIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            
            tvSupportText.text = spannable
            // A ClickableSpan only receives taps when the TextView has LinkMovementMethod, so
            // without this line the span would be colored but inert.
            tvSupportText.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun setupDrawerMenu() {
        drawerMenuRecyclerView.layoutManager = LinearLayoutManager(this)

        // List order sets the display order, not the ids: ids 7 and 8 appear before 6. Items 2 and
        // 6 carry submenus, and their ids reach the else branch of the item handler.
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

        val adapter = DrawerMenuAdapter(
            menuItems,
            { itemId ->
                when (itemId) {
                    // Items 1, 3, 4 and 5 finish this activity after starting the target, while
                    // item 8 keeps it on the back stack.
                    1 -> {
                        startActivity(Intent(this, DashboardActivatedActivity::class.java))
                        finish()
                    }
                    3 -> {
                        startActivity(Intent(this, StreamingZoneActivity::class.java))
                        finish()
                    }
                    4 -> {
                        startActivity(Intent(this, LeaderboardActivity::class.java))
                        finish()
                    }
                    5 -> {
                        startActivity(Intent(this, AdsenseTasksActivity::class.java))
                        finish()
                    }
                    7 -> {
                        // Already on Referral/Invite screen
                        drawerLayout.closeDrawer(GravityCompat.START)
                    }
                    8 -> {
                        startActivity(Intent(this, WhatIsCPActivity::class.java))
                        drawerLayout.closeDrawer(GravityCompat.START)
                    }
                    else -> drawerLayout.closeDrawer(GravityCompat.START)
                }
            },
            { subItemId ->
                when (subItemId) {
                    21 -> startActivity(Intent(this, MovieTrailersActivity::class.java))
                    22 -> startActivity(Intent(this, YouTubeVideosActivity::class.java))
                    62 -> startActivity(Intent(this, ProfileActivity::class.java))
                    61 -> logout()
                }
                // Runs after every submenu id, including after logout has already called
                // finishAffinity.
                drawerLayout.closeDrawer(GravityCompat.START)
            }
        )

        drawerMenuRecyclerView.adapter = adapter
    }

    private fun loadUserData() {
        // With no user id the drawer header keeps its layout text and no cached values are shown.
        if (userId == 0) return

        RetrofitClient.getInstance().getUser(userId).enqueue(object : Callback<ApiResponse<User>> {
            override fun onResponse(call: Call<ApiResponse<User>>, response: Response<ApiResponse<User>>) {
                // Responses can arrive after the activity is gone, so each callback checks this
                // before touching views.
                if (isFinishing || isDestroyed) return

                if (response.isSuccessful && response.body()?.success == true) {
                    val user = response.body()?.data
                    // A successful response with null data updates nothing and falls back to
                    // nothing either.
                    user?.let {
                        findViewById<TextView>(R.id.drawerUserName).text = "${it.first_name} ${it.last_name}"
                        findViewById<TextView>(R.id.drawerUserEmail).text = it.email
                        // Caches the fields so the fallback branches can show them when a later
                        // request fails.
                        prefs.edit()
                            .putString("first_name", it.first_name)
                            .putString("last_name", it.last_name)
                            .putString("email", it.email)
                            .apply()
                    }
                } else {
                    // Defaults apply when nothing is cached. An empty last name leaves a trailing
                    // space, for example "User ".
                    val firstName = prefs.getString("first_name", "User") ?: "User"
                    val lastName = prefs.getString("last_name", "") ?: ""
                    val email = prefs.getString("email", "user@example.com") ?: "user@example.com"
                    findViewById<TextView>(R.id.drawerUserName).text = "$firstName $lastName"
                    findViewById<TextView>(R.id.drawerUserEmail).text = email
                }
            }

            override fun onFailure(call: Call<ApiResponse<User>>, t: Throwable) {
                if (isFinishing || isDestroyed) return
                val firstName = prefs.getString("first_name", "User") ?: "User"
                val lastName = prefs.getString("last_name", "") ?: ""
                val email = prefs.getString("email", "user@example.com") ?: "user@example.com"
                findViewById<TextView>(R.id.drawerUserName).text = "$firstName $lastName"
                findViewById<TextView>(R.id.drawerUserEmail).text = email
            }
        })
    }

    private fun logout() {
        // Clears every stored key, including user_id, so a later launch of this screen would see
        // id 0.
        prefs.edit().clear().apply()
        val intent = Intent(this, SignInActivity::class.java)
        startActivity(intent)
        // finishAffinity closes this task's activities below this one, so back does not return to
        // signed-in screens.
        finishAffinity()
    }

    private fun checkAndAwardAndLoad() {
        if (userId == 0) return
        // The shimmer is shown only when a request is actually made; loadReferralList is what
        // hides it again.
        showShimmer()

        RetrofitClient.getInstance().checkAndAwardReferrals(userId)
            .enqueue(object : Callback<ApiResponse<ReferralStats>> {
                override fun onResponse(call: Call<ApiResponse<ReferralStats>>, response: Response<ApiResponse<ReferralStats>>) {
                    if (isFinishing || isDestroyed) return

                    // If the stats fail, the code and totals keep their previous values, and the
                    // list still reloads below.
                    if (response.isSuccessful && response.body()?.success == true) {
                        val data = response.body()?.data
                        data?.let {
                            tvReferralCode.text = it.referral_code
                            tvTotalReferrals.text = it.total_referrals.toString()
                            tvTotalEarned.text = "${it.total_earned} CP"
                        }
                    }
                    // Both branches chain to the list load, so the shimmer is always cleared once
                    // the activity is alive.
                    loadReferralList()
                }

                override fun onFailure(call: Call<ApiResponse<ReferralStats>>, t: Throwable) {
                    if (isFinishing || isDestroyed) return
                    loadReferralList()
                }
            })
    }

    private fun loadReferralList() {
        if (userId == 0) return

        RetrofitClient.getInstance().getReferralList(userId)
            .enqueue(object : Callback<ApiResponse<List<ReferralItem>>> {
                override fun onResponse(call: Call<ApiResponse<List<ReferralItem>>>, response: Response<ApiResponse<List<ReferralItem>>>) {
                    if (isFinishing || isDestroyed) return
                    hideShimmer()
                    if (response.isSuccessful && response.body()?.success == true) {
                        // A successful response with null data is treated as an empty list and
                        // shows the empty message.
                        val list = response.body()?.data ?: emptyList()
                        // Refilling in place keeps the list object the adapter was built with, so
                        // notifyDataSetChanged sees the new rows.
                        referralList.clear()
                        referralList.addAll(list)
                        adapter.notifyDataSetChanged()

                        if (referralList.isEmpty()) {
                            tvEmpty.visibility = View.VISIBLE
                            rvReferrals.visibility = View.GONE
                        } else {
                            tvEmpty.visibility = View.GONE
                            rvReferrals.visibility = View.VISIBLE
                        }
                    } else {
                        // Server errors share the empty-state view with a real empty list, so the
                        // user cannot tell them apart.
                        tvEmpty.visibility = View.VISIBLE
                        rvReferrals.visibility = View.GONE
                    }
                }

                override fun onFailure(call: Call<ApiResponse<List<ReferralItem>>>, t: Throwable) {
                    if (isFinishing || isDestroyed) return
                    hideShimmer()
                    tvEmpty.visibility = View.VISIBLE
                    rvReferrals.visibility = View.GONE
                }
            })
    }

    private fun showShimmer() {
        // Also guards against the shimmer running on a closing activity, since this can be called
        // from the runnable.
        if (isFinishing || isDestroyed) return
        shimmerList.visibility = View.VISIBLE
        shimmerList.startShimmer()
        rvReferrals.visibility = View.GONE
        tvEmpty.visibility = View.GONE
    }

    private fun hideShimmer() {
        if (isFinishing || isDestroyed) return
        shimmerList.visibility = View.GONE
        shimmerList.stopShimmer()
    }

    /**
     * Holds a reference to the activity's referralList rather than a copy, so row count and
     * content track that list.
     */
    inner class ReferralAdapter(private val items: List<ReferralItem>) :
        RecyclerView.Adapter<ReferralAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_referral, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvName: TextView = itemView.findViewById(R.id.tvName)
            private val tvDate: TextView = itemView.findViewById(R.id.tvDate)
            private val tvPoints: TextView = itemView.findViewById(R.id.tvPoints)

            fun bind(item: ReferralItem) {
                // Show full name when both parts are present, otherwise the username
                val displayName = if (item.first_name.isNotEmpty() && item.last_name.isNotEmpty()) {
                    "${item.first_name} ${item.last_name}"
                } else {
                    item.username
                }
                tvName.text = displayName

                // Built on each bind. It expects the server's "yyyy-MM-dd HH:mm:ss" text and
                // parses it in the default locale.
                val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val date = try {
                    dateFormat.parse(item.created_at)
                } catch (e: Exception) {
                    null
                }
                tvDate.text = if (date != null) {
                    DateFormat.format("MMM dd, yyyy", date).toString()
                } else {
                    // On a parse failure the first ten characters of the raw string are shown,
                    // which for the expected pattern is the date part.
                    item.created_at.take(10)
                }

                // Zero or negative points count as pending. Both branches set text, color and size
                // because recycled holders keep the previous row's styling.
                if (item.points_awarded > 0) {
                    tvPoints.text = "+${item.points_awarded} CP"
                    tvPoints.textSize = 15f
                    tvPoints.setTextColor(ContextCompat.getColor(itemView.context, R.color.gold))
                } else {
                    tvPoints.text = "\u23f3 Pending Activation"
                    tvPoints.setTextColor(ContextCompat.getColor(itemView.context, android.R.color.holo_orange_light))
                    tvPoints.textSize = 12f
                }
            }
        }
    }
}
