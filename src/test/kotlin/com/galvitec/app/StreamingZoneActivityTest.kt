/*
 * Exercises the streaming zone screen. open stores a user in prefs, answers the genre, trending
 * and user endpoints, launches the activity and waits until the trending list is visible. The
 * tests check the points balance line, its fallback to the cached balance and its 15 s refresh.
 * They also cover the genre rows and see-all links, the trending rows' claimed badge and play
 * button, the drawer's activation gate, and leaving before an answer arrives. Intents the screen
 * starts are read with nextStarted; they are never launched.
 */
package com.galvitec.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import okhttp3.mockwebserver.MockResponse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StreamingZoneActivityTest {
    @get:Rule val backend = TestBackend()

    /** Waits for network answers while frames run, as a sync barrier of a pending layout holds them back. */


    private fun open(userId: Int = 7, activated: Boolean = false): StreamingZoneActivity {
        // user_activated drives the drawer's activation dialog; userId 0 stands for no signed-in
        // user.
        prefs().edit().putInt("user_id", userId).putBoolean("user_activated", activated).apply()
        // Two genres, so genresContainer is expected to hold two rows in display_order, Pop then
        // Hip Hop.
        backend.json("get_genres.php", """{"success":true,"data":[{"id":1,"name":"Pop","icon_url":"","display_order":1},
            {"id":4,"name":"Hip Hop","icon_url":"","display_order":2}]}""")
        // Tracks 1 and 4. A claimed_music_4 flag marks the second row as claimed, and track 1's
        // watch_seconds 30 is passed on by its play button.
        backend.json("get_trending_music.php", """{"success":true,"data":[
            {"id":1,"title":"Bright Side","artist":"Nova Lane","genre":"Pop","year":2023,"audio_url":"a1","points":5,"watch_seconds":30},
            {"id":4,"title":"Gravel Road","artist":"Iron Orchard","genre":"Rock","year":2021,"audio_url":"a4","points":7,"watch_seconds":60}]}""")
        // Its first and last name appear joined in the drawer header.
        backend.json("get_user.php", """{"success":true,"data":{"id":7,"first_name":"Ana","last_name":"Diaz","email":"ana@example.com"}}""")
        val zone = launch<StreamingZoneActivity>()
        // Answers come on a network thread, so the wait polls while moving the clock until the
        // trending list shows.
        waitFor { zone.view<View>(R.id.trendingContainer).visibility == View.VISIBLE }
        return zone
    }

    @Test
    fun leavingBeforeTheGenresAnswerEndsQuietly() {
        // The 300 ms delay lets the screen be destroyed before the genres answer arrives.
        backend.answers["get_genres.php"] = { MockResponse().setHeadersDelay(300, TimeUnit.MILLISECONDS)
            .setBody("""{"success":true,"data":[{"id":1,"name":"Pop","icon_url":"","display_order":1}]}""") }
        // The activity is built directly here instead of through launch, so frames are paused by
        // hand.
        ShadowChoreographer.setPaused(true)
        Robolectric.buildActivity(StreamingZoneActivity::class.java).setup().pause().stop().destroy()
        waitFor { backend.requestsTo("get_genres.php").isNotEmpty() }
        // The real sleep outlasts the delay so the answer lands after destroy; the clock then
        // moves to run any posted callback. The test passes if nothing throws.
        Thread.sleep(1500)
        advance(100)
    }

    @Test
    fun showsBalanceGenresAndTrendingWithClaimedMarks() {
        // The claimed flag for track 4 is set before launch.
        prefs().edit().putBoolean("claimed_music_4", true).apply()
        backend.json("get_wallet_balance.php", """{"success":true,"data":{"balance":120}}""")
        val zone = open()
        // The balance 120 is shown with its unit and also cached as cp_balance.
        waitFor { zone.view<TextView>(R.id.tvUserCP).text.toString() == "120 Cinemax Points (CP)" }
        assertEquals(120, prefs().getInt("cp_balance", 0))
        waitFor { zone.view<TextView>(R.id.drawerUserName).text.toString() == "Ana Diaz" }

        val genres = zone.view<LinearLayout>(R.id.genresContainer)
        assertEquals(2, genres.childCount)
        // The second genre row opens the see-all list for Hip Hop.
        genres.getChildAt(1).performClick()
        nextStarted(zone)!!.let {
            assertEquals(SeeAllMusicActivity::class.java.name, it.component!!.className)
            assertEquals("Hip Hop", it.getStringExtra("genre"))
        }
        // The see-all link inside the first row passes Pop.
        genres.getChildAt(0).findViewById<View>(R.id.tvSeeAllGenre).performClick()
        assertEquals("Pop", nextStarted(zone)!!.getStringExtra("genre"))
        zone.view<View>(R.id.tvSeeAllTrending).performClick()
        assertTrue(nextStarted(zone)!!.getBooleanExtra("is_trending", false))

        val list = zone.view<RecyclerView>(R.id.trendingContainer)
        // row scrolls to the position and waits until the holder is laid out; position 1 is track
        // 4.
        val claimed = list.row(1)
        assertEquals(View.VISIBLE, claimed.findViewById<View>(R.id.tvClaimedBadge).visibility)
        assertEquals(View.GONE, claimed.findViewById<View>(R.id.btnPlay).visibility)
        val open = list.row(0)
        assertEquals(View.GONE, open.findViewById<View>(R.id.tvClaimedBadge).visibility)
        // Playing track 1 passes its id and its watch_seconds as watch_duration.
        open.findViewById<View>(R.id.btnPlay).performClick()
        nextStarted(zone)!!.let {
            assertEquals(MusicPlayerActivity::class.java.name, it.component!!.className)
            assertEquals(1, it.getIntExtra("music_id", 0))
            assertEquals(30, it.getIntExtra("watch_duration", 0))
        }
    }

    @Test
    fun balanceShowsZeroWithoutUserFallsBackToCacheAndRefreshesEvery15s() {
        // With no user, zero is shown and no wallet request is made.
        val guest = open(userId = 0)
        assertEquals("0 Cinemax Points (CP)", guest.view<TextView>(R.id.tvUserCP).text.toString())
        assertTrue(backend.requestsTo("get_wallet_balance.php").isEmpty())

        // With a cached 40 and a failing answer, the cached value is shown.
        prefs().edit().putInt("cp_balance", 40).apply()
        backend.json("get_wallet_balance.php", """{"success":false,"error":"down"}""")
        val zone = open()
        val cp = zone.view<TextView>(R.id.tvUserCP)
        // The wait ends once two wallet requests are recorded and the cached value is shown.
        waitFor { backend.requestsTo("get_wallet_balance.php").size == 2 && cp.text.toString() == "40 Cinemax Points (CP)" }

        backend.json("get_wallet_balance.php", """{"success":true,"data":{"balance":55}}""")
        // 15 s later a refresh asks once more and shows the new 55.
        advance(15000)
        waitFor { cp.text.toString() == "55 Cinemax Points (CP)" }
        assertEquals(3, backend.requestsTo("get_wallet_balance.php").size)
    }

    @Test
    fun drawerAsksForActivationAndHomeGoesToTheRestrictedDashboard() {
        val zone = open(activated = false)
        val menu = zone.view<RecyclerView>(R.id.drawerMenuRecyclerView)
        // The fourth drawer entry, for a user who is not activated, opens the Activation Required
        // dialog and starts nothing.
        menu.row(3).findViewById<View>(R.id.menuItemContainer).performClick()
        assertEquals("Activation Required", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialogTitle).text.toString())
        assertNull(nextStarted(zone))

        // The first entry opens DashboardActivity with restrict_drawer set and finishes this
        // screen.
        menu.row(0).findViewById<View>(R.id.menuItemContainer).performClick()
        nextStarted(zone)!!.let {
            assertEquals(DashboardActivity::class.java.name, it.component!!.className)
            assertTrue(it.getBooleanExtra("restrict_drawer", false))
        }
        assertTrue(zone.isFinishing)
    }
}
