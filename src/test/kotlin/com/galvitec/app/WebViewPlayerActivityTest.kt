/*
 * Tests the video player screen. intent() passes movie 3 with 15 points and a watch time. The test
 * tells the WebView client the page finished, then moves the clock so the screen counts watched
 * seconds and enables the claim button at the watch time. A claim posts to reward_points.php:
 * success stores the claimed flag and new balance, and a 409 already-claimed reply also marks it
 * claimed. Other errors leave the button to try again. Leaving mid-watch restarts the count, but a
 * claim already unlocked survives pause and resume.
 */
package com.galvitec.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

/** Under Robolectric the WebView loads nothing: tell the player its page finished. */
fun videoPageFinished(player: Activity) {
    // The client's onPageFinished is called with the view's current url, which starts the player's
    // watch logic in these tests.
    val web = player.view<WebView>(R.id.webView)
    shadowOf(web).webViewClient.onPageFinished(web, web.url)
}

@RunWith(RobolectricTestRunner::class)
class WebViewPlayerActivityTest {
    @get:Rule val backend = TestBackend()

    /** Waits for network callbacks while frames run (a pending layout holds posted callbacks back). */

    private fun intent(seconds: Int = 1) = Intent(app, WebViewPlayerActivity::class.java).putExtra("movie_id", 3)
        .putExtra("movie_title", "Last Signal").putExtra("movie_video_id", "mv3").putExtra("movie_points", 15)
        .putExtra("watch_duration", seconds)

    /**
     * A next-video entry; with movies 3 and 5 answered, the list holds one item, so the movie
     * being played is left out.
     */
    private fun movie(id: Int) =
        """{"id":$id,"title":"Movie $id","category":"Action","videoId":"mv$id","thumbnail":"","points":15,"watchSeconds":90}"""

    @Test
    fun watchingForTheWatchTimeUnlocksTheClaimOfTheMovie() {
        prefs().edit().putInt("user_id", 7).apply()
        backend.json("get_wallet_balance.php", """{"success":true,"data":{"balance":10}}""")
        backend.json("get_random_movies.php", """{"success":true,"data":[${movie(3)},${movie(5)}]}""")
        backend.json("reward_points.php", """{"success":true,"data":{"success":true,"new_balance":25,"earned":15}}""")
        // launch pauses frames; the stored user 7 is sent with the claim.
        val player = launch<WebViewPlayerActivity>(intent())
        val claim = player.view<TextView>(R.id.btnClaim)
        val status = player.view<TextView>(R.id.tvWatchStatus)
        assertEquals("Last Signal", player.view<TextView>(R.id.tvTitle).text)
        assertEquals("Watch to Claim", claim.text)
        assertFalse(claim.isEnabled)
        val next = player.view<RecyclerView>(R.id.rvNextVideos)
        // Steps of 100 ms move the simulated clock faster while waiting for the next-videos
        // answer.
        waitFor(stepMs = 100) { next.adapter != null }
        assertEquals(1, next.adapter!!.itemCount)

        videoPageFinished(player)
        // For 2 s after the page finishes the status shows loading; at 2000 ms it switches to the
        // countdown.
        advance(1900)
        assertEquals("⏳ Video loading, please wait...", status.text)
        advance(100)
        // With watch_duration 1, one second remains and the claim stays disabled.
        assertEquals("⏱️ Watch 1 more seconds to earn 15 CP", status.text)
        assertFalse(claim.isEnabled)
        waitFor(stepMs = 100) { claim.isEnabled }
        assertEquals("Claim 15 CP", claim.text)

        claim.performClick()
        waitFor(stepMs = 100) { player.view<View>(R.id.tvCheckmark).visibility == View.VISIBLE }
        // The claim body carries user 7, content type movie, id 3 and the 15 points.
        val sent = JSONObject(backend.requestsTo("reward_points.php").single().body.readUtf8())
        assertEquals(listOf(7, "movie", 3, 15), listOf(sent["user_id"], sent["content_type"], sent["content_id"], sent["points"]))
        assertTrue(prefs().getBoolean("claimed_movie_3", false))
        // The stored balance is new_balance 25 from the reply.
        assertEquals(25, prefs().getInt("cp_balance", 0))
        assertEquals(View.GONE, claim.visibility)
    }

    @Test
    fun aClaimedMovieCannotBeClaimedAgainAndAnAlreadyClaimedReplyMarksIt() {
        // A movie already flagged as claimed hides the claim button and shows the earned points in
        // the status.
        prefs().edit().putBoolean("claimed_movie_3", true).apply()
        val done = launch<WebViewPlayerActivity>(intent())
        videoPageFinished(done)
        advance(2000)
        assertEquals(View.GONE, done.view<View>(R.id.btnClaim).visibility)
        assertEquals("✓ Already claimed - You earned 15 CP", done.view<TextView>(R.id.tvWatchStatus).text)

        // Clearing prefs but keeping user 7 lets the movie be claimed again.
        prefs().edit().clear().putInt("user_id", 7).apply()
        // A 400 reply shows its message in a toast, enables the button again and leaves the flag
        // unset.
        backend.json("reward_points.php", """{"success":false,"error":"Unknown movie id 3","message":"Unknown movie id 3"}""", 400)
        val player = launch<WebViewPlayerActivity>(intent())
        val claim = player.view<TextView>(R.id.btnClaim)
        videoPageFinished(player)
        waitFor(stepMs = 100) { claim.isEnabled }
        claim.performClick()
        waitFor(stepMs = 100) { claim.isEnabled }
        assertEquals("Failed: Unknown movie id 3", ShadowToast.getTextOfLatestToast())
        assertEquals("Claim 15 CP", claim.text)
        assertFalse(prefs().getBoolean("claimed_movie_3", false))

        // A 409 Already claimed reply is treated as claimed: the flag is stored and the button
        // hidden.
        backend.json("reward_points.php", """{"success":false,"error":"Already claimed","message":"Already claimed"}""", 409)
        claim.performClick()
        waitFor(stepMs = 100) { player.view<View>(R.id.tvCheckmark).visibility == View.VISIBLE }
        assertTrue(prefs().getBoolean("claimed_movie_3", false))
        assertEquals(View.GONE, claim.visibility)
        assertEquals("✓ You already earned 15 CP for this video before!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun leavingTheScreenRestartsTheWatchButKeepsAnEarnedClaim() {
        // The controller is kept for pause and resume, so frames are paused by hand.
        ShadowChoreographer.setPaused(true)
        // Two watch seconds, so time passed while paused could exceed the whole watch time.
        val screen = Robolectric.buildActivity(WebViewPlayerActivity::class.java, intent(seconds = 2)).setup()
        val player = screen.get()
        val claim = player.view<TextView>(R.id.btnClaim)
        videoPageFinished(player)
        advance(2000)
        screen.pause()
        assertEquals("Timer reset! You need to watch the full video again.", ShadowToast.getTextOfLatestToast())
        assertEquals("🔄 You left the video. Watch again for 2s to earn 15 CP", player.view<TextView>(R.id.tvWatchStatus).text)
        // 2.5 s pass in both real and simulated time while paused; after resume the claim is still
        // disabled, so time away does not count.
        Thread.sleep(2500)
        advance(2500)
        screen.resume()
        advance(500)
        assertFalse(claim.isEnabled)

        waitFor(stepMs = 100) { claim.isEnabled }
        // Once unlocked, a pause and resume leaves the claim enabled.
        screen.pause().resume()
        assertTrue(claim.isEnabled)
        assertEquals("Claim 15 CP", claim.text)
    }
}
