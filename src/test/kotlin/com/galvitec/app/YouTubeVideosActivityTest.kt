/*
 * Robolectric tests for the YouTube list, the player and the fullscreen player, backed by a
 * TestBackend rule that serves JSON per endpoint file name and records requests. A
 * "claimed_youtube_<id>" preference decides two things: whether a list row shows a checkmark and
 * toasts, and whether the player offers a claim. The player test goes in order: the next-up list
 * loads, the page finishes, the claim button enables and survives pause/resume. A click then posts
 * one reward_points request and stores the flag and balance. A second launch of the same video
 * then shows no claim button. The last test checks landscape fullscreen and closing.
 */
package com.galvitec.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class YouTubeVideosActivityTest {
    /**
     * Responses must be registered with json() before the activity launches, since loading starts
     * on launch.
     */
    @get:Rule val backend = TestBackend()

    /** Waits for network callbacks while frames run (a pending layout holds posted callbacks back). */

    private fun video(id: Int, category: String) =
        """{"id":$id,"title":"Video $id","category":"$category","videoId":"yt$id","thumbnail":"","points":${id + 4},"watchSeconds":${id * 30}}"""

    @Test
    fun listsEachCategoryWithItsVideosAndOpensAnUnclaimedOne() {
        // Video 2 is marked claimed beforehand, so its row is expected to show the checkmark and
        // block playback.
        prefs().edit().putBoolean("claimed_youtube_2", true).apply()
        backend.json("get_youtube_videos.php", """{"success":true,"data":[
            {"category":"Cooking","videos":[${video(1, "Cooking")},${video(2, "Cooking")}]},
            {"category":"Tech","videos":[${video(3, "Tech")}]}]}""")
        val screen = launch<YouTubeVideosActivity>()
        val categories = screen.view<LinearLayout>(R.id.categoriesContainer)
        // Category views arrive after the network callback, so the test polls every 100 ms until
        // both exist.
        waitFor(stepMs = 100) { categories.childCount == 2 }
        assertEquals("Tech", categories.getChildAt(1).findViewById<TextView>(R.id.tvCategoryTitle).text)
        val cooking = categories.getChildAt(0).findViewById<LinearLayout>(R.id.videosContainer)
        assertEquals(2, cooking.childCount)
        val first = cooking.getChildAt(0)
        assertEquals("Video 1", first.findViewById<TextView>(R.id.tvTitle).text)
        assertEquals("5 CP", first.findViewById<TextView>(R.id.tvPoints).text)
        assertEquals("30s", first.findViewById<TextView>(R.id.tvDuration).text)

        first.performClick()
        val play = nextStarted(screen)!!
        assertEquals(YouTubePlayerActivity::class.java.name, play.component!!.className)
        // Checks that id, title, YouTube id, points and watch seconds all travel to the player as
        // extras.
        assertEquals(listOf(1, "Video 1", "yt1", 5, 30), listOf(play.getIntExtra("video_id", 0), play.getStringExtra("title"),
            play.getStringExtra("youtube_id"), play.getIntExtra("points", 0), play.getIntExtra("watch_duration", 0)))

        val claimed = cooking.getChildAt(1)
        assertEquals(View.VISIBLE, claimed.findViewById<View>(R.id.tvCheckmark).visibility)
        assertEquals(View.GONE, claimed.findViewById<View>(R.id.tvPoints).visibility)
        claimed.performClick()
        assertEquals("✓ You already earned CP for this video!", ShadowToast.getTextOfLatestToast())
        // A claimed row only toasts; no activity is started.
        assertNull(nextStarted(screen))
    }

    @Test
    fun watchingAVideoForItsTimeClaimsItsPointsOnce() {
        prefs().edit().putInt("user_id", 7).apply()
        // Two videos come back but the adapter is expected to hold one, so the video being played
        // (id 1) is left out of next-up.
        backend.json("get_random_youtube_videos.php", """{"success":true,"data":[${video(1, "Cooking")},${video(3, "Tech")}]}""")
        backend.json("reward_points.php", """{"success":true,"data":{"success":true,"new_balance":5,"earned":5}}""")
        ShadowChoreographer.setPaused(true)
        // watch_duration of 1 second keeps the wait before claiming short.
        val screen = Robolectric.buildActivity(YouTubePlayerActivity::class.java, Intent(app, YouTubePlayerActivity::class.java).putExtra("video_id", 1)
            .putExtra("title", "Video 1").putExtra("youtube_id", "yt1").putExtra("points", 5).putExtra("watch_duration", 1)).setup()
        val player = screen.get()
        val claim = player.view<TextView>(R.id.btnClaim)
        val next = player.view<RecyclerView>(R.id.rvNextVideos)
        waitFor(stepMs = 100) { next.adapter != null }
        assertEquals(1, next.adapter!!.itemCount)

        // The claim button stays disabled until the video page reports it finished and the watch
        // time has passed.
        videoPageFinished(player)
        waitFor(stepMs = 100) { claim.isEnabled }
        // A pause/resume cycle must keep the already-earned claim enabled.
        screen.pause().resume()
        assertTrue(claim.isEnabled)
        assertEquals("Claim 5 CP", claim.text)
        claim.performClick()
        waitFor(stepMs = 100) { player.view<View>(R.id.tvCheckmark).visibility == View.VISIBLE }
        // Exactly one reward request is expected; single() fails if the click sent none or more.
        val sent = JSONObject(backend.requestsTo("reward_points.php").single().body.readUtf8())
        assertEquals(listOf(7, "youtube", 1, 5), listOf(sent["user_id"], sent["content_type"], sent["content_id"], sent["points"]))
        assertTrue(prefs().getBoolean("claimed_youtube_1", false))
        // cp_balance is taken from new_balance in the reward response.
        assertEquals(5, prefs().getInt("cp_balance", 0))

        // Second launch of the now-claimed video, without a title extra.
        val again = launch<YouTubePlayerActivity>(Intent(app, YouTubePlayerActivity::class.java).putExtra("video_id", 1)
            .putExtra("youtube_id", "yt1").putExtra("points", 5).putExtra("watch_duration", 1))
        videoPageFinished(again)
        // Runs 2000 ms, past the 1 s watch time, so a claim button would have had time to appear.
        advance(2000)
        assertEquals(View.GONE, again.view<View>(R.id.btnClaim).visibility)
        assertEquals(View.VISIBLE, again.view<View>(R.id.tvCheckmark).visibility)
    }

    @Test
    fun fullscreenPlayerIsLandscapeFullScreenAndCloses() {
        // Here "video_id" carries the YouTube id string, unlike the int id the other player takes.
        val player = launch<FullscreenPlayerActivity>(Intent(app, FullscreenPlayerActivity::class.java).putExtra("video_id", "yt1"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.requestedOrientation)
        // FLAG_FULLSCREEN must be set on the window attributes.
        assertTrue(player.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        player.view<View>(R.id.btnClose).performClick()
        assertTrue(player.isFinishing)
    }
}
