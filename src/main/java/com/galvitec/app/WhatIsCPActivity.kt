/*
 * Shows an explanatory screen about loyalty points inside a navigation drawer layout. onCreate
 * binds the views, builds the drawer menu, fills the section cards, then wires the menu icon to
 * open the drawer. Drawer clicks go through two lambdas handed to DrawerMenuAdapter. Most
 * destinations check the user_activated flag in shared preferences and either start the target
 * screen or show a dialog whose contact button opens an external link. The same preferences file
 * supplies the drawer header's name and email, and it is wiped on logout.
 */
package com.galvitec.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvitec.app.adapters.DrawerMenuAdapter
import com.galvitec.app.adapters.DrawerMenuItem
import com.galvitec.app.adapters.DrawerSubMenuItem

class WhatIsCPActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var menuIcon: ImageView
    private lateinit var drawerMenuRecyclerView: RecyclerView
    private lateinit var sectionsContainer: LinearLayout

    /**
     * Created on first use, which happens in onCreate or later, because the activity's context is
     * not ready while field initialisers run. Every read and the logout clear go to this one file.
     */
    private val prefs by lazy { getSharedPreferences("CinemaxPrefs", Context.MODE_PRIVATE) }
    /**
     * Used by openTelegram as a plain URI for an ACTION_VIEW intent.
     */
    private val TELEGRAM_LINK = "https://support.example/contact"

    /**
     * Read fresh on every call, so a flag written elsewhere between clicks takes effect without
     * recreating the screen. A missing key counts as not activated.
     */
    private fun isUserActivated(): Boolean {
        return prefs.getBoolean("user_activated", false)
    }

    /**
     * featureName is only spliced into the message text; it does not change which buttons appear
     * or what they do.
     */
    private fun showActivationRequiredDialog(featureName: String) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_activation, null)
        val dialogTitle = dialogView.findViewById<TextView>(R.id.dialogTitle)
        val dialogMessage = dialogView.findViewById<TextView>(R.id.dialogMessage)
        val btnLater = dialogView.findViewById<Button>(R.id.btnLater)
        val btnContact = dialogView.findViewById<Button>(R.id.btnContact)

        dialogTitle.text = "Activation Required"
        dialogMessage.text = "You're half way there already! Reach out to support to complete account activation and gain access to all premium features including $featureName."

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)
            .create()

        // Clears the default dialog frame so only the inflated layout's own background shows; the
        // safe call skips this when the window is null.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        btnLater.setOnClickListener { dialog.dismiss() }
        // Dismisses first so the dialog is not left showing over this activity while the linked
        // screen opens.
        btnContact.setOnClickListener {
            dialog.dismiss()
            openTelegram()
        }

        dialog.show()
    }

    private fun openTelegram() {
        // If no installed app can handle the URI, startActivity throws ActivityNotFoundException;
        // the catch turns that, or any other failure, into a short toast instead of a crash.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TELEGRAM_LINK)))
        } catch (e: Exception) {
            Toast.makeText(this, "Could not open the link", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views must be bound before setupDrawerMenu and populateSections run, because both
        // use lateinit fields, and reading one before it is assigned throws.
        setContentView(R.layout.activity_what_is_cp)

        drawerLayout = findViewById(R.id.drawerLayout)
        menuIcon = findViewById(R.id.ivMenu)
        drawerMenuRecyclerView = findViewById(R.id.drawerMenuRecyclerView)
        sectionsContainer = findViewById(R.id.sectionsContainer)

        setupDrawerMenu()
        populateSections()

        menuIcon.setOnClickListener {
            drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    private fun setupDrawerMenu() {
        drawerMenuRecyclerView.layoutManager = LinearLayoutManager(this)

        // The click lambdas switch on these IDs, and list order sets on-screen order, which is why
        // 7 and 8 sit before 6. Items 2 and 6 carry sub-items whose IDs (21, 22, 62, 61) go to the
        // second lambda instead.
        val menuItems = listOf(
            DrawerMenuItem(1, "Home", R.drawable.ic_home),
            DrawerMenuItem(
                2, "Movie Hub", R.drawable.ic_movie,
                listOf(
                    DrawerSubMenuItem(21, "Movie Trailers", R.drawable.ic_movie),
                    DrawerSubMenuItem(22, "YouTube Videos", R.drawable.ic_youtube)
                )
            ),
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
                    // Home is open to everyone; the flag only picks which dashboard opens, and
                    // this screen finishes either way.
                    1 -> {
                        if (isUserActivated()) {
                            startActivity(Intent(this, DashboardActivatedActivity::class.java))
                        } else {
                            startActivity(Intent(this, DashboardActivity::class.java))
                        }
                        finish()
                    }
                    // Gated items finish this screen only when navigation goes ahead; when locked,
                    // the dialog shows over the still-open screen.
                    3 -> {
                        if (isUserActivated()) {
                            startActivity(Intent(this, StreamingZoneActivity::class.java))
                            finish()
                        } else {
                            showActivationRequiredDialog("Streaming Zone")
                        }
                    }
                    4 -> {
                        if (isUserActivated()) {
                            startActivity(Intent(this, LeaderboardActivity::class.java))
                            finish()
                        } else {
                            showActivationRequiredDialog("Leaderboard")
                        }
                    }
                    5 -> {
                        if (isUserActivated()) {
                            startActivity(Intent(this, AdsenseTasksActivity::class.java))
                            finish()
                        } else {
                            showActivationRequiredDialog("Optional Activities")
                        }
                    }
                    // Unlike the other gated items this one does not finish, so back returns here
                    // from the referral screen.
                    7 -> {
                        if (isUserActivated()) {
                            startActivity(Intent(this, ReferralActivity::class.java))
                        } else {
                            showActivationRequiredDialog("Invited Friends")
                        }
                    }
                }
                // Runs after every ID, including ones with no branch, such as 8 for this same
                // screen and the parents 2 and 6.
                drawerLayout.closeDrawer(GravityCompat.START)
            },
            { subItemId ->
                when (subItemId) {
                    // Both Movie Hub sub-items open the same trailers screen. For example, tapping
                    // 22 while not activated shows the dialog naming Movie Hub, not YouTube
                    // Videos.
                    21, 22 -> {
                        if (isUserActivated()) {
                            startActivity(Intent(this, MovieTrailersActivity::class.java))
                            finish()
                        } else {
                            showActivationRequiredDialog("Movie Hub")
                        }
                    }
                    // Profile stays open to non-activated users and keeps this screen on the back
                    // stack.
                    62 -> startActivity(Intent(this, ProfileActivity::class.java))
                    61 -> logout()
                }
                drawerLayout.closeDrawer(GravityCompat.START)
            }
        )
        drawerMenuRecyclerView.adapter = adapter

        // The elvis fallbacks cover a stored null. With no stored names the header reads "User "
        // with a trailing space, because the empty last name is still joined after a space.
        val firstName = prefs.getString("first_name", "User") ?: "User"
        val lastName = prefs.getString("last_name", "") ?: ""
        val email = prefs.getString("email", "user@example.com") ?: "user@example.com"
        findViewById<TextView>(R.id.drawerUserName).text = "$firstName $lastName"
        findViewById<TextView>(R.id.drawerUserEmail).text = email
    }

    private fun populateSections() {
        // Local class that only feeds the loop below. Body defaults to empty and bullets to an
        // empty list, so either part can be left out and is then hidden.
        data class SectionData(
            val icon: String,
            val title: String,
            val body: String = "",
            val bullets: List<String> = emptyList()
        )

        val sections = listOf(
            SectionData(
                icon = "🎯",
                title = "Overview",
                body = "Cinemax Points (CP) are in-app loyalty points designed to recognize your activity and engagement on Cinemax Network.\n\nAs you explore content, interact with features, and participate in optional activities, you may receive CP as a form of appreciation."
            ),
            SectionData(
                icon = "💡",
                title = "What CP Means",
                body = "",
                bullets = listOf(
                    "CP are not money and should not be considered a form of income.",
                    "They are part of Cinemax Network's internal reward system and are used to enhance your experience within the app."
                )
            ),
            SectionData(
                icon = "🧾",
                title = "Important Clarification",
                body = "To ensure full transparency:",
                bullets = listOf(
                    "CP are not cash",
                    "CP have no guaranteed monetary value",
                    "CP cannot be withdrawn as real money",
                    "CP are not a financial investment or earning opportunity",
                    "CP exist only within the Cinemax Network platform"
                )
            ),
            SectionData(
                icon = "🎁",
                title = "How You Get CP",
                body = "You may receive CP through normal app usage, including:",
                bullets = listOf(
                    "Watching movie trailers",
                    "Streaming music",
                    "Engaging with in-app features",
                    "Participating in optional activities",
                    "Inviting friends to join the platform"
                )
            ),
            SectionData(
                icon = "\u2699\ufe0f",
                title = "Optional Activities",
                body = "Some features may include optional partner content or sponsored experiences.",
                bullets = listOf(
                    "Participation is completely optional",
                    "You are free to skip any activity",
                    "CP may be awarded for participation",
                    "These activities are designed to enhance engagement—not to provide income"
                )
            ),
            SectionData(
                icon = "🏆",
                title = "What You Can Use CP For",
                body = "CP may be used within the app for:",
                bullets = listOf(
                    "Unlocking features",
                    "Participating in leaderboards",
                    "Accessing special in-app experiences",
                    "Future reward opportunities (when available)"
                )
            ),
            SectionData(
                icon = "📊",
                title = "Your CP Balance",
                body = "You can view your CP balance anytime within the app.\n\nYour balance reflects your overall activity and participation on Cinemax Network."
            ),
            SectionData(
                icon = "\u26a0\ufe0f",
                title = "Fair Use Policy",
                body = "To maintain a fair environment:",
                bullets = listOf(
                    "Abuse of the CP system may result in restrictions",
                    "Automated or artificial activity is not allowed",
                    "Suspicious behavior may lead to account review"
                )
            ),
            SectionData(
                icon = "🔄",
                title = "Changes & Updates",
                body = "Cinemax Network may update how CP works, including:",
                bullets = listOf(
                    "How CP are earned",
                    "How CP are used",
                    "Available features tied to CP"
                )
            ),
            SectionData(
                icon = "🤝",
                title = "Our Goal",
                body = "Cinemax Points are designed to make your experience more interactive, enjoyable, and engaging—not to serve as a source of income."
            )
        )

        for (section in sections) {
            // Inflated with the container as parent but not attached, so the card gets the
            // container's layout params and is added explicitly at the end of the loop body.
            val cardView = LayoutInflater.from(this).inflate(R.layout.item_cp_section_card, sectionsContainer, false)

            cardView.findViewById<TextView>(R.id.tvIcon).text = section.icon
            cardView.findViewById<TextView>(R.id.tvTitle).text = section.title

            val tvBody = cardView.findViewById<TextView>(R.id.tvBody)
            // An empty body hides the text view entirely (GONE) so it takes no space; for example,
            // "What CP Means" shows only its bullets.
            if (section.body.isNotEmpty()) {
                tvBody.text = section.body
                tvBody.visibility = View.VISIBLE
            } else {
                tvBody.visibility = View.GONE
            }

            val bulletsContainer = cardView.findViewById<LinearLayout>(R.id.bulletsContainer)
            // Clears any children the card layout itself declares, so only this section's bullets
            // appear.
            bulletsContainer.removeAllViews()
            for (bullet in section.bullets) {
                val bulletView = LayoutInflater.from(this).inflate(R.layout.item_bullet, bulletsContainer, false)
                bulletView.findViewById<TextView>(R.id.tvBullet).text = bullet
                bulletsContainer.addView(bulletView)
            }
            // Sections without bullets, such as Overview, collapse the container. Cards are added
            // in list order, so the screen follows the sections list top to bottom.
            bulletsContainer.visibility = if (section.bullets.isEmpty()) View.GONE else View.VISIBLE

            sectionsContainer.addView(cardView)
        }
    }

    private fun logout() {
        // Clearing the whole file also removes user_activated and the header fields, so the next
        // sign-in starts from defaults.
        prefs.edit().clear().apply()
        startActivity(Intent(this, SignInActivity::class.java))
        // finishAffinity closes this activity and those below it in the task that share its
        // affinity, so back cannot return to signed-in screens.
        finishAffinity()
    }
}
