/*
 * Robolectric tests of the ad tasks screen. Ads from get_ads.php are grouped into sections by
 * type. Each row's complete button unlocks only after the ad is opened or its watch time passes. A
 * completion posts reward_ad_points.php, sets an ad_task_completed_<id> flag and reloads the list.
 * Further tests cover a rebound row, a task completed earlier, a refused claim, and the drawer and
 * back behaviour for users with and without activation; tasksShown seeds user 9 and four ads and
 * waits for the list to render.
 */
package com.galvitec.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdsenseTasksActivityTest {
    @get:Rule val backend = TestBackend()


    /**
     * Each child of categoriesContainer is a section: children 0 and 1 are its heading texts and
     * child 2 is the RecyclerView of rows.
     */
    private fun AdsenseTasksActivity.section(i: Int) = view<LinearLayout>(R.id.categoriesContainer).getChildAt(i) as LinearLayout
    private fun AdsenseTasksActivity.row(section: Int, pos: Int): View? =
        (section(section).getChildAt(2) as RecyclerView).findViewHolderForAdapterPosition(pos)?.itemView
    private fun View.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun tasksShown(): AdsenseTasksActivity {
        prefs().edit().putInt("user_id", 9).apply()
        // Two link ads (5 and 8 CP), an iframe ad (10 CP, 3 s watch time) and a video-type ad (6
        // CP) that appears in neither checked section nor in the totals.
        backend.json("get_ads.php", """{"success":true,"data":[
            {"id":1,"title":"Sponsor","description":"Open it","type":"link","content":"https://example.com/a","points":5,"watch_time":15},
            {"id":2,"title":"Sale","description":null,"type":"link","content":"https://example.com/b","points":8,"watch_time":20},
            {"id":3,"title":"Banner","description":"Play","type":"iframe","content":"<p>ad</p>","points":10,"watch_time":3},
            {"id":5,"title":"Spot","description":"x","type":"video","content":"https://example.com/v.mp4","points":6,"watch_time":30}]}""")
        val screen = launch<AdsenseTasksActivity>()
        // Waits until both sections exist and the first iframe row is bound, so tests can reach
        // rows directly.
        waitFor { screen.view<ViewGroup>(R.id.categoriesContainer).childCount == 2 && screen.row(1, 0) != null }
        return screen
    }


    @Test
    fun completingALinkTaskClaimsItsPointsAndTheReloadedListMarksItDone() {
        val screen = tasksShown()
        val heading = { i: Int -> (0..1).joinToString(" / ") { (screen.section(i).getChildAt(it) as TextView).text } }
        // Section totals add their ads' points, 5 + 8 = 13 for links and 10 for the iframe; the
        // overall 23 CP and the count of 3 leave out the video ad.
        assertEquals("🔗 Clickable ads section / 💰 Total Points to Collect: 13 CP", heading(0))
        assertEquals("📦 Interactive Ads / 💰 Total Points to Collect: 10 CP", heading(1))
        assertEquals("3", screen.view<TextView>(R.id.tvClickables).text.toString())
        assertEquals("23 CP", screen.view<TextView>(R.id.tvTotalEstimatedEarnings).text.toString())

        val row = screen.row(0, 0)!!
        val complete = row.findViewById<View>(R.id.btnComplete)
        // A link task starts locked; tapping its content fires an intent for the URL and unlocks
        // completion right away.
        assertFalse(complete.isEnabled)
        row.findViewById<ViewGroup>(R.id.adContentContainer).getChildAt(0).performClick()
        assertEquals("https://example.com/a", nextStarted(screen)!!.dataString)
        assertTrue(complete.isEnabled)

        // The reply nests success, new_balance and earned inside data, beside the outer success.
        backend.json("reward_ad_points.php", """{"success":true,"data":{"success":true,"new_balance":5,"earned":5}}""")
        complete.performClick()
        waitFor { prefs().getBoolean("ad_task_completed_1", false) }
        assertEquals("🎉 You earned 5 CP!", ShadowToast.getTextOfLatestToast())
        // The claim body names user 9, content type task, the ad's id and its points.
        assertEquals("""{"user_id":9,"content_type":"task","content_id":1,"points":5}""",
            backend.requestsTo("reward_ad_points.php").single().body.readUtf8())
        // A second get_ads.php request shows the list was reloaded; the first row then shows done
        // and hides its button, while the second row is untouched.
        waitFor { backend.requestsTo("get_ads.php").size == 2 && screen.row(0, 0)?.shows(R.id.tvCompleted) == true }
        assertFalse(screen.row(0, 0)!!.shows(R.id.btnComplete))
        assertTrue(screen.row(0, 1)!!.shows(R.id.btnComplete))
    }

    @Test
    fun anIframeTaskUnlocksAfterItsWatchTime() {
        val screen = tasksShown()
        val row = screen.row(1, 0)!!
        assertFalse(row.findViewById<View>(R.id.btnComplete).isEnabled)
        val timer = row.findViewById<TextView>(R.id.tvTimer)
        // Ten 100 ms steps make one second, less than the 3 s watch time, so the timer is still
        // counting and completion stays locked.
        repeat(10) { advance(100) }
        assertTrue(timer.text.matches(Regex("Watch \\d more seconds...")))
        assertFalse(row.findViewById<View>(R.id.btnComplete).isEnabled)
        val list = screen.section(1).getChildAt(2) as RecyclerView
        // Detaching and re-attaching the holder mimics scrolling it off and on; four more seconds
        // then pass the 3 s total, and the countdown still ends with completion unlocked.
        list.adapter!!.onViewDetachedFromWindow(list.getChildViewHolder(row))
        list.adapter!!.onViewAttachedToWindow(list.getChildViewHolder(row))
        repeat(40) { advance(100) }
        assertEquals("✓ Video watched!", timer.text.toString())
        assertTrue(row.findViewById<View>(R.id.btnComplete).isEnabled)
    }

    @Test
    fun aRowBoundAgainForAnotherTaskCanBeCompleted() {
        val screen = tasksShown()
        val list = screen.section(0).getChildAt(2) as RecyclerView
        val row = screen.row(0, 0)!!
        row.findViewById<ViewGroup>(R.id.adContentContainer).getChildAt(0).performClick()
        // Rebinding the opened row to position 1 checks that unlocking belongs to the ad, not the
        // row: the second ad starts locked and unlocks only when its own content is tapped.
        list.adapter!!.bindViewHolder(list.getChildViewHolder(row), 1)
        assertFalse(row.findViewById<View>(R.id.btnComplete).isEnabled)
        row.findViewById<ViewGroup>(R.id.adContentContainer).getChildAt(0).performClick()
        assertTrue(row.findViewById<View>(R.id.btnComplete).isEnabled)
    }

    @Test
    fun aTaskCompletedBeforeShowsDoneAndARefusedClaimIsNotFlagged() {
        // A flag set beforehand marks ad 1 done on first display.
        prefs().edit().putBoolean("ad_task_completed_1", true).apply()
        val screen = tasksShown()
        assertTrue(screen.row(0, 0)!!.shows(R.id.tvCompleted))
        assertFalse(screen.row(0, 0)!!.shows(R.id.btnComplete))

        // A 409 refusal must show the generic toast and leave ad 2 unflagged.
        backend.json("reward_ad_points.php", """{"success":false,"error":"Already claimed"}""", 409)
        val row = screen.row(0, 1)!!
        row.findViewById<ViewGroup>(R.id.adContentContainer).getChildAt(0).performClick()
        row.findViewById<View>(R.id.btnComplete).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Already completed or error" }
        assertFalse(prefs().getBoolean("ad_task_completed_2", false))
    }

    @Test
    fun drawerGatesByActivationAndBackGoesToTheDashboard() {
        val screen = tasksShown()
        // Without activation, drawer entry 3 opens the activation dialog instead of another
        // screen.
        screen.tapDrawer(3)
        assertEquals("Activation Required", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle).text.toString())
        assertNull(nextStarted(screen))
        // Back goes to DashboardActivity with restrict_drawer set and finishes this screen.
        screen.onBackPressedDispatcher.onBackPressed()
        val dashboard = nextStarted(screen)!!
        assertEquals(DashboardActivity::class.java.name, dashboard.component!!.className)
        assertTrue(dashboard.getBooleanExtra("restrict_drawer", false))
        assertTrue(screen.isFinishing)

        // With user_activated set, the same entry opens the leaderboard, and back leads to the
        // activated dashboard instead.
        prefs().edit().putBoolean("user_activated", true).apply()
        val activated = tasksShown()
        activated.tapDrawer(3)
        assertEquals(LeaderboardActivity::class.java.name, nextStarted(activated)!!.component!!.className)
        activated.onBackPressedDispatcher.onBackPressed()
        assertEquals(DashboardActivatedActivity::class.java.name, nextStarted(activated)!!.component!!.className)
    }
}
