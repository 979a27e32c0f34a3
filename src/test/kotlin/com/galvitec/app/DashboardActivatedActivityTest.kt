/*
 * Robolectric tests for the dashboard an activated account sees, run against a scripted backend
 * whose per-endpoint JSON replies are registered before launch. signedIn seeds the stored user and
 * every endpoint the screen loads at start, so each test calls it before launching. A test then
 * swaps single replies, such as the balance or the activation status, and advances the clock to
 * steer later refreshes. row and text read the screen back, and started reads the class of the
 * next activity the screen started.
 */
package com.galvitec.app

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.shimmer.ShimmerFrameLayout
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DashboardActivatedActivityTest {
    /**
     * Scripted backend rule: tests register per-endpoint replies on it and read back which
     * requests arrived.
     */
    @get:Rule val backend = TestBackend()

    /**
     * The id fills the title, artist and audio path, so a row can be matched to its position;
     * watch_seconds of 90 is what must render as "1m 30s".
     */
    private fun track(id: Int) = """{"id":$id,"title":"Track $id","artist":"Artist $id","genre":"Pop","year":2024,
        "audio_url":"https://audio.example/$id.mp3","cover_image":"","points":5,"watch_seconds":90}"""
    /**
     * Movie JSON uses camelCase keys, unlike the track's snake_case keys; the "v<id>" videoId is
     * what the player intent must carry.
     */
    private fun movie(id: Int) = """{"id":$id,"title":"Movie $id","category":"Action","videoId":"v$id",
        "thumbnail":"","points":10,"watchSeconds":45}"""
    /**
     * Serves the given balance; the refresh test calls it again mid-test so the next poll sees the
     * new figure.
     */
    private fun balance(cp: Int) = backend.json("get_wallet_balance.php", """{"success":true,"data":{"balance":$cp}}""")
    /**
     * Serves the activation flag; passing false later makes the next status check send the screen
     * back to the plain dashboard.
     */
    private fun active(yes: Boolean) = backend.json("activation_status.php", """{"success":true,"data":{"is_active":$yes}}""")

    /**
     * Stores user 7 with a first name and serves an active profile, 120 CP, active status, eight
     * trending tracks and three movies; it must run before launch, because the screen requests
     * these as it starts.
     */
    private fun signedIn() {
        prefs().edit().putInt("user_id", 7).putString("first_name", "Ana").apply()
        backend.json("get_user.php", """{"success":true,"data":{"id":7,"email":"ana@mail.example",
            "first_name":"Ana","last_name":"Lima","username":"ana","is_active":1}}""")
        balance(120)
        active(true)
        backend.json("get_trending_music.php", """{"success":true,"data":[${(1..8).joinToString(",") { track(it) }}]}""")
        backend.json("get_random_movies.php", """{"success":true,"data":[${(1..3).joinToString(",") { movie(it) }}]}""")
    }

    /** The laid-out row at [position] of [list]; a reply that sets a new adapter meanwhile is waited out. */
    private fun DashboardActivatedActivity.row(list: Int, position: Int): View {
        var row: View? = null
        // Advances the clock 100 ms per try and looks the holder up again each time, since a reply
        // that swaps the adapter discards earlier holders.
        waitFor { advance(100); row = view<RecyclerView>(list).findViewHolderForAdapterPosition(position)?.itemView; row != null }
        return row!!
    }

    private fun DashboardActivatedActivity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * The double bang fails the test when the screen started nothing.
     */
    private fun started(from: DashboardActivatedActivity) = nextStarted(from)!!.component!!.className

    @Test
    fun showsGreetingBalanceSixTracksWithClaimedMarksAndMovies() {
        signedIn()
        // Marks track 2 as claimed, so its row must show the check mark in place of a play button.
        prefs().edit().putBoolean("claimed_music_2", true).apply()
        val dashboard = launch<DashboardActivatedActivity>()
        // The greeting uses the first name, and the balance shows as the number followed by CP.
        waitFor { dashboard.text(R.id.tvUserName) == "Hey, Ana" && dashboard.text(R.id.tvWalletBalance) == "120 CP" }
        // The drawer joins the first and last name from the fetched profile.
        assertEquals("Ana Lima", dashboard.text(R.id.drawerUserName))
        // Waits for two trending requests and a hidden shimmer, so the count below is read from
        // the settled list.
        waitFor { backend.requestsTo("get_trending_music.php").size == 2 && dashboard.view<View>(R.id.shimmerMusic).visibility == View.GONE }
        waitFor { dashboard.view<View>(R.id.shimmerMovies).visibility == View.GONE }

        // Eight tracks are served but only six are listed.
        assertEquals(6, dashboard.view<RecyclerView>(R.id.rvMusic).adapter!!.itemCount)
        // Position 1 holds track 2, the one marked claimed above.
        val claimed = dashboard.row(R.id.rvMusic, 1)
        assertEquals("Track 2", claimed.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals(View.VISIBLE, claimed.findViewById<View>(R.id.tvCheckmark).visibility)
        assertEquals(View.GONE, claimed.findViewById<View>(R.id.btnPlay).visibility)
        val open = dashboard.row(R.id.rvMusic, 0)
        // An unclaimed track shows its 90 seconds as minutes and seconds.
        assertEquals("1m 30s", open.findViewById<TextView>(R.id.tvDuration).text.toString())
        assertEquals(View.GONE, open.findViewById<View>(R.id.tvCheckmark).visibility)
        open.findViewById<View>(R.id.btnPlay).performClick()
        assertEquals(MusicPlayerActivity::class.java.name, started(dashboard))

        val movies = dashboard.view<RecyclerView>(R.id.rvMovies)
        assertEquals(3, movies.adapter!!.itemCount)
        // Movies are laid out two per row.
        assertEquals(2, (movies.layoutManager as GridLayoutManager).spanCount)
        val first = dashboard.row(R.id.rvMovies, 0)
        assertEquals("Movie 1", first.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Under a minute, 45 seconds shows with no minutes part.
        assertEquals("45s", first.findViewById<TextView>(R.id.tvDuration).text.toString())
        first.performClick()
        val player = nextStarted(dashboard)!!
        assertEquals(WebViewPlayerActivity::class.java.name, player.component!!.className)
        // The tapped movie's videoId reaches the player as movie_video_id.
        assertEquals("v1", player.getStringExtra("movie_video_id"))
    }

    @Test
    fun shimmerShowsWhileLoadingAndFailedMoviesGiveTheTwoBuiltInOnes() {
        signedIn()
        val reply = CountDownLatch(1)
        // The movie reply blocks on the latch for up to 20 seconds and then answers 500, which
        // holds the screen in its loading state while the checks below run.
        backend.answers["get_random_movies.php"] = { reply.await(20, TimeUnit.SECONDS); MockResponse().setResponseCode(500) }
        val dashboard = launch<DashboardActivatedActivity>()
        // A short clock advance lets the placeholders appear while the movie reply is still held.
        advance(100)
        assertEquals(View.VISIBLE, dashboard.view<View>(R.id.shimmerMovies).visibility)
        assertEquals(View.GONE, dashboard.view<View>(R.id.rvMovies).visibility)
        val cells = dashboard.view<RecyclerView>(R.id.shimmerMoviesRecyclerView)
        // Six placeholder cells, each a shimmer layout that is already animating.
        assertEquals(6, cells.childCount)
        assertTrue((cells.getChildAt(0) as ShimmerFrameLayout).isShimmerStarted)
        // Releases the held reply so that the failure reaches the screen.
        reply.countDown()

        waitFor { dashboard.view<View>(R.id.shimmerMovies).visibility == View.GONE }
        assertEquals(View.VISIBLE, dashboard.view<View>(R.id.rvMovies).visibility)
        // After the failed call the grid shows two built-in titles instead of staying empty.
        assertEquals(listOf("Interstellar", "Inception"), (0..1).map {
            dashboard.row(R.id.rvMovies, it).findViewById<TextView>(R.id.tvTitle).text.toString()
        })
        assertEquals(2, dashboard.view<RecyclerView>(R.id.rvMovies).adapter!!.itemCount)
    }

    @Test
    fun balanceRefreshesEvery30sAndADeactivatedAccountIsSentBack() {
        signedIn()
        val dashboard = launch<DashboardActivatedActivity>()
        waitFor { dashboard.text(R.id.tvWalletBalance) == "120 CP" }
        // From here on, the balance reply is 150.
        balance(150)
        // Thirty seconds is one refresh interval, after which the balance must read 150 CP.
        advance(30000)
        waitFor { dashboard.text(R.id.tvWalletBalance) == "150 CP" }
        assertFalse(dashboard.isFinishing)

        active(false)
        // Advances one second per try until the screen finishes itself after it sees the inactive
        // status.
        waitFor(20) { advance(1000); dashboard.isFinishing }
        assertEquals(DashboardActivity::class.java.name, started(dashboard))
    }

    @Test
    fun seeAllLinksAndDrawerNavigateAndLogoutClearsPrefs() {
        signedIn()
        val dashboard = launch<DashboardActivatedActivity>()
        dashboard.view<View>(R.id.tvSeeAllMusic).performClick()
        assertEquals(StreamingZoneActivity::class.java.name, started(dashboard))
        dashboard.view<View>(R.id.tvSeeAllMovies).performClick()
        assertEquals(MovieTrailersActivity::class.java.name, started(dashboard))

        // None of these taps finishes the activated dashboard, as the check after Profile
        // confirms; position 4 is tested on a second launch, because that tap finishes the screen.
        mapOf(2 to StreamingZoneActivity::class, 3 to LeaderboardActivity::class, 5 to ReferralActivity::class, 6 to WhatIsCPActivity::class)
            .forEach { (position, screen) ->
                dashboard.tapDrawer(position)
                assertEquals(screen.java.name, started(dashboard))
            }
        // Entry 1 expands to the trailer and video sub-entries, and entry 7 expands to Profile and
        // Logout.
        dashboard.tapDrawerSub(1, "Movie Trailers")
        assertEquals(MovieTrailersActivity::class.java.name, started(dashboard))
        dashboard.tapDrawerSub(1, "YouTube Videos")
        assertEquals(YouTubeVideosActivity::class.java.name, started(dashboard))
        dashboard.tapDrawerSub(7, "Profile")
        assertEquals(ProfileActivity::class.java.name, started(dashboard))
        assertFalse(dashboard.isFinishing)

        // Logout clears every stored preference, opens sign-in and finishes the screen.
        dashboard.tapDrawerSub(7, "Logout")
        assertEquals(SignInActivity::class.java.name, started(dashboard))
        assertEquals(0, prefs().all.size)
        assertTrue(dashboard.isFinishing)

        // Signs in again, because logout wiped the stored user.
        signedIn()
        val other = launch<DashboardActivatedActivity>()
        // Unlike the other entries, position 4 opens the tasks screen and finishes the dashboard.
        other.tapDrawer(4)
        assertEquals(AdsenseTasksActivity::class.java.name, started(other))
        assertTrue(other.isFinishing)
    }
}
