/*
 * Robolectric tests for the dashboard shown before an account is activated: the privacy consent
 * dialog, greeting fallbacks, the activation-required dialog, demo media and logout. signedIn
 * stores a user and serves a profile and an activation status that both report inactive. Its
 * consent flag decides whether the consent dialog appears at launch. Tests then change replies or
 * advance the clock to drive activation polling. started returns the next intent the screen
 * started and dialogText reads from the latest dialog, so each is called right after the action it
 * checks.
 */
package com.galvitec.app

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.VideoView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {
    /**
     * Scripted backend rule that serves the replies each test registers and records the requests.
     */
    @get:Rule val backend = TestBackend()

    /**
     * The support chat link that both support buttons and the activation dialog's contact button
     * must open.
     */
    private val support = "https://chat.example/m/support"

    /**
     * Stores user 7 with a first name, an older email and the consent flag, and serves an inactive
     * profile and status; with consented false, the consent dialog appears at launch.
     */
    private fun signedIn(consented: Boolean = true) {
        prefs().edit().putInt("user_id", 7).putString("first_name", "Ana").putString("email", "ana@old.example")
            .putBoolean("privacy_accepted", consented).apply()
        backend.json("get_user.php", """{"success":true,"data":{"id":7,"email":"ana@mail.example",
            "first_name":"Ana","last_name":"Lima","username":"ana","is_active":0}}""")
        backend.json("activation_status.php", """{"success":true,"data":{"is_active":false}}""")
    }

    /**
     * Fails the test when nothing was started; successive calls return successive starts, which
     * the support-link test relies on.
     */
    private fun started(from: DashboardActivity) = nextStarted(from)!!

    /**
     * Reads a text view from the most recently shown dialog.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    @Test
    fun newAccountAcceptsConsentAndMovesOnOnceSupportActivatesIt() {
        signedIn(consented = false)
        val dashboard = launch<DashboardActivity>()
        val consent = ShadowDialog.getLatestDialog()
        assertTrue(consent.isShowing)
        // Accepting dismisses the dialog, and the fetched profile then fills the greeting and the
        // drawer.
        consent.findViewById<Button>(R.id.btnAcceptContinue).performClick()
        assertFalse(consent.isShowing)
        waitFor { dashboard.view<TextView>(R.id.tvUserName).text.toString() == "Hey, Ana" }
        assertEquals("Ana Lima", dashboard.view<TextView>(R.id.drawerUserName).text.toString())
        // The drawer shows the fetched email, not the older stored one.
        assertEquals("ana@mail.example", dashboard.view<TextView>(R.id.drawerUserEmail).text.toString())

        // Waits for the first status check, then serves active so that a later poll sees it.
        waitFor { backend.requestsTo("activation_status.php").size == 1 }
        backend.json("activation_status.php", """{"success":true,"data":{"is_active":true}}""")
        // Ten seconds of clock lets the next poll run, and the screen then stores user_activated.
        advance(10000)
        waitFor { prefs().getBoolean("user_activated", false) }
        // Two more seconds pass before it opens the activated dashboard and finishes.
        advance(2000)
        assertEquals(DashboardActivatedActivity::class.java.name, started(dashboard).component!!.className)
        assertTrue(dashboard.isFinishing)
        // Polling must stop once the screen moves on: after 30 more seconds and a short real-time
        // pause for calls in flight, the count of status requests is unchanged.
        val checks = backend.requestsTo("activation_status.php").size
        advance(30000)
        Thread.sleep(200)
        assertEquals(checks, backend.requestsTo("activation_status.php").size)
    }

    @Test
    fun consentShowsUntilAcceptedAndItsPolicyLinkKeepsIt() {
        signedIn(consented = false)
        // Each launch without stored consent shows a new dialog.
        launch<DashboardActivity>()
        val first = ShadowDialog.getLatestDialog()
        val dashboard = launch<DashboardActivity>()
        val second = ShadowDialog.getLatestDialog()
        assertNotSame(first, second)
        assertTrue(second.isShowing)
        // The policy link opens the privacy page but leaves the dialog up.
        second.findViewById<TextView>(R.id.tvViewPrivacyPolicy).performClick()
        assertEquals("https://moviehub.example/privacy", started(dashboard).dataString)
        assertTrue(second.isShowing)
        // Accepting stores the flag, so the next launch shows no new dialog and the latest dialog
        // is still this one.
        second.findViewById<Button>(R.id.btnAcceptContinue).performClick()
        assertTrue(prefs().getBoolean("privacy_accepted", false))
        launch<DashboardActivity>()
        assertSame(second, ShadowDialog.getLatestDialog())
    }

    @Test
    fun greetingFallsBackToStoredNameAndNoStoredUserFetchesNothing() {
        // Consent is stored but no user id is, so nothing may be requested, even after 30 seconds
        // of clock and a real-time pause.
        prefs().edit().putBoolean("privacy_accepted", true).apply()
        launch<DashboardActivity>()
        advance(30000)
        Thread.sleep(300)
        advance(100)
        assertEquals(0, backend.requests.size)

        signedIn()
        // After a failed profile reply the screen keeps the stored values: the greeting and drawer
        // use the stored first name and the stored email.
        backend.json("get_user.php", """{"success":false,"error":"User not found"}""")
        val dashboard = launch<DashboardActivity>()
        waitFor { dashboard.view<TextView>(R.id.tvUserName).text.toString() == "Hey, Ana" }
        assertEquals("Ana", dashboard.view<TextView>(R.id.drawerUserName).text.toString())
        assertEquals("ana@old.example", dashboard.view<TextView>(R.id.drawerUserEmail).text.toString())

        // With no stored first name, the greeting falls back to a generic word.
        prefs().edit().remove("first_name").apply()
        val noName = launch<DashboardActivity>()
        waitFor { noName.view<TextView>(R.id.tvUserName).text.toString() == "Hey, User" }
    }

    @Test
    fun drawerOpensStreamingAndActivitiesAndOtherEntriesAskForActivation() {
        signedIn()
        val dashboard = launch<DashboardActivity>()
        // The menu icon opens the drawer from the start edge, and the clock advance lets it
        // settle.
        dashboard.view<View>(R.id.ivMenu).performClick()
        advance(1000)
        assertTrue(dashboard.view<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START))

        // Position 3 needs activation: the dialog names the feature at the end of its message, and
        // Later dismisses it.
        dashboard.tapDrawer(3)
        assertEquals("Activation Required", dialogText(R.id.dialogTitle))
        assertTrue(dialogText(R.id.dialogMessage).endsWith("including Leaderboard."))
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnLater).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Position 5 and the videos sub-entry of entry 1 get the same dialog, each with its own
        // feature name.
        dashboard.tapDrawer(5)
        assertTrue(dialogText(R.id.dialogMessage).endsWith("including Invited Friends."))
        dashboard.tapDrawerSub(1, "YouTube Videos")
        assertTrue(dialogText(R.id.dialogMessage).endsWith("including Movie Hub Feature."))
        // Contact in the dialog opens the support chat.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnContact).performClick()
        assertEquals(support, started(dashboard).dataString)
        // Profile and the WhatIsCP screen stay open to inactive users and leave the dashboard
        // running.
        dashboard.tapDrawerSub(7, "Profile")
        assertEquals(ProfileActivity::class.java.name, started(dashboard).component!!.className)
        dashboard.tapDrawer(6)
        assertEquals(WhatIsCPActivity::class.java.name, started(dashboard).component!!.className)
        assertFalse(dashboard.isFinishing)

        // Position 2 opens streaming with restrict_drawer set and finishes the dashboard, so
        // position 4 is checked on a fresh launch.
        dashboard.tapDrawer(2)
        val streaming = started(dashboard)
        assertEquals(StreamingZoneActivity::class.java.name, streaming.component!!.className)
        assertTrue(streaming.getBooleanExtra("restrict_drawer", false))
        assertTrue(dashboard.isFinishing)

        val other = launch<DashboardActivity>()
        // Position 4 likewise opens the tasks screen with restrict_drawer set and finishes the
        // screen.
        other.tapDrawer(4)
        val activities = started(other)
        assertEquals(AdsenseTasksActivity::class.java.name, activities.component!!.className)
        assertTrue(activities.getBooleanExtra("restrict_drawer", false))
        assertTrue(other.isFinishing)
    }

    @Test
    fun supportLinksOpenTheSupportChat() {
        signedIn()
        val dashboard = launch<DashboardActivity>()
        dashboard.view<View>(R.id.btnContactSupport).performClick()
        dashboard.view<View>(R.id.tvActivationCTA).performClick()
        // Both links start a view intent for the support chat, one per click.
        listOf(started(dashboard), started(dashboard)).forEach {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(support, it.dataString)
        }
        // From here Robolectric starts only activities that resolve, so the link finds no handler
        // and the screen must show its failure toast.
        shadowOf(app).checkActivities(true)
        dashboard.view<View>(R.id.btnContactSupport).performClick()
        assertEquals("Could not open the link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun demoMusicAndVideosPlayAndPause() {
        signedIn()
        // Registers the demo track with a length of 1000 ms and no prepare delay, so playback can
        // reach its end on the test clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://${app.packageName}/${R.raw.demo_music}"),
            ShadowMediaPlayer.MediaInfo(1000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects the shadow of every media player the screen creates.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val dashboard = launch<DashboardActivity>()
        val music = dashboard.view<TextView>(R.id.musicPlayButton)

        // A first tap shows the pause glyph and starts the single player, and a second tap pauses
        // it.
        music.performClick()
        assertEquals("⏸", music.text.toString())
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        music.performClick()
        assertEquals("▶", music.text.toString())
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.single().state)
        // Playing again and advancing 1500 ms passes the 1000 ms length: the player reaches END,
        // the button resets, and the next tap builds a second player.
        music.performClick()
        advance(1500)
        assertEquals("▶", music.text.toString())
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
        music.performClick()
        assertEquals(2, players.size)

        val video = dashboard.view<VideoView>(R.id.videoView1)
        val shadow = shadowOf(video)
        val play = dashboard.view<TextView>(R.id.video1PlayButton)
        // Each demo video view points at its own raw resource.
        assertEquals("android.resource://${app.packageName}/${R.raw.demo_video_drama}", shadow.videoURIString)
        assertEquals("android.resource://${app.packageName}/${R.raw.demo_video_thriller}",
            shadowOf(dashboard.view<VideoView>(R.id.videoView2)).videoURIString)
        // Play hides the thumbnail and button; tapping the video pauses it and brings the button
        // back.
        play.performClick()
        assertEquals(ShadowVideoView.START, shadow.currentVideoState)
        assertEquals(View.GONE, dashboard.view<View>(R.id.thumbnail1).visibility)
        assertEquals(View.GONE, play.visibility)
        video.performClick()
        assertEquals(ShadowVideoView.PAUSE, shadow.currentVideoState)
        assertEquals(View.VISIBLE, play.visibility)
        play.performClick()
        // Completion brings back the thumbnail and hides the video view.
        shadow.onCompletionListener.onCompletion(null)
        assertEquals(View.VISIBLE, dashboard.view<View>(R.id.thumbnail1).visibility)
        assertEquals(View.GONE, video.visibility)
    }

    @Test
    fun logoutClearsPrefsAndOpensSignInFromButtonAndDrawer() {
        // Runs the same checks for the logout button and for the drawer's Logout sub-entry,
        // signing in fresh each time.
        listOf<(DashboardActivity) -> Unit>(
            { it.view<View>(R.id.tvLogout).performClick() },
            { it.tapDrawerSub(7, "Logout") }
        ).forEach { logout ->
            signedIn()
            val dashboard = launch<DashboardActivity>()
            logout(dashboard)
            assertEquals(0, prefs().all.size)
            assertEquals(SignInActivity::class.java.name, started(dashboard).component!!.className)
            assertTrue(dashboard.isFinishing)
        }
    }
}
