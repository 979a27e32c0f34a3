/*
 * Robolectric tests for the trailer screen, which lists one row per category from a single backend
 * reply, and for the see-all screen, which keeps one category from that same reply. movie builds
 * one movie's JSON, and trailers combines them into two categories. The tests check duration and
 * point formatting, the extras passed to the player and to see-all, case-sensitive category
 * matching, the empty state, and claimed movies that show a mark and cannot be opened. Each test
 * registers the reply before launch and waits in 100 ms steps for the reply to be applied.
 */
package com.galvitec.app

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MovieTrailersActivityTest {
    @get:Rule val backend = TestBackend()

    /** Waits for network callbacks while frames run (a pending layout holds posted callbacks back). */

    private fun movie(id: Int, category: String, points: Int, seconds: Int) =
        """{"id":$id,"title":"Movie $id","category":"$category","videoId":"mv$id","thumbnail":"","points":$points,"watchSeconds":$seconds}"""

    /**
     * Action holds movies 1 and 2 and Comedy holds movie 4, with durations of 45, 60 and 75
     * seconds.
     */
    private val trailers = """{"success":true,"data":[
        {"category":"Action","movies":[${movie(1, "Action", 10, 45)},${movie(2, "Action", 12, 60)}]},
        {"category":"Comedy","movies":[${movie(4, "Comedy", 8, 75)}]}]}"""


    @Test
    fun listsEachCategoryWithItsMoviesAndOpensAMovieOrTheCategory() {
        backend.json("get_movie_trailers.php", trailers)
        val screen = launch<MovieTrailersActivity>()
        val categories = screen.view<LinearLayout>(R.id.categoriesContainer)
        // The screen adds one view per category, so two children mean the reply has been applied.
        waitFor(stepMs = 100) { categories.childCount == 2 }
        assertEquals(View.GONE, screen.view<View>(R.id.progressBar).visibility)
        assertEquals("Comedy", categories.getChildAt(1).findViewById<TextView>(R.id.tvCategoryTitle).text)
        val action = categories.getChildAt(0).findViewById<RecyclerView>(R.id.rvMovies)
        assertEquals(2, action.adapter!!.itemCount)
        // Movie 2 sits at row 1: its 60 seconds show as 1m 0s and its 12 points as 12 CP.
        assertEquals("1m 0s", action.row(1).findViewById<TextView>(R.id.tvDuration).text)
        assertEquals("12 CP", action.row(1).findViewById<TextView>(R.id.tvPoints).text)

        // Tapping opens the player with id, title, video id, points and watch duration as extras.
        action.row(1).performClick()
        val play = nextStarted(screen)!!
        assertEquals(WebViewPlayerActivity::class.java.name, play.component!!.className)
        assertEquals(listOf(2, "Movie 2", "mv2", 12, 60), listOf(play.getIntExtra("movie_id", 0), play.getStringExtra("movie_title"),
            play.getStringExtra("movie_video_id"), play.getIntExtra("movie_points", 0), play.getIntExtra("watch_duration", 0)))

        // See-all on the second category passes its name to the full list.
        categories.getChildAt(1).findViewById<View>(R.id.tvSeeAll).performClick()
        val seeAll = nextStarted(screen)!!
        assertEquals(SeeAllMoviesActivity::class.java.name, seeAll.component!!.className)
        assertEquals("Comedy", seeAll.getStringExtra("category_name"))

        // An empty list hides the progress bar and shows the empty text.
        backend.json("get_movie_trailers.php", """{"success":true,"data":[]}""")
        val empty = launch<MovieTrailersActivity>()
        waitFor(stepMs = 100) { empty.view<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(View.VISIBLE, empty.view<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun seeAllShowsTheCategoryThatMatchesItsNameExactly() {
        backend.json("get_movie_trailers.php", trailers)
        // The full list is filled from the same endpoint and keeps only the category named in the
        // extra.
        val screen = launch<SeeAllMoviesActivity>(Intent(app, SeeAllMoviesActivity::class.java).putExtra("category_name", "Comedy"))
        val grid = screen.view<RecyclerView>(R.id.rvMovies)
        waitFor(stepMs = 100) { grid.adapter != null }
        assertEquals("Comedy", screen.view<TextView>(R.id.tvCategoryTitle).text)
        assertEquals(View.GONE, screen.view<View>(R.id.shimmerContainer).visibility)
        assertEquals(1, grid.adapter!!.itemCount)
        assertEquals("Movie 4", grid.row(0).findViewById<TextView>(R.id.tvTitle).text)
        grid.row(0).performClick()
        assertEquals(4, nextStarted(screen)!!.getIntExtra("movie_id", 0))

        // Matching is case-sensitive: the lowercase name finds nothing, so a toast shows, no
        // adapter is set and the shimmer still hides.
        val other = launch<SeeAllMoviesActivity>(Intent(app, SeeAllMoviesActivity::class.java).putExtra("category_name", "comedy"))
        waitFor(stepMs = 100) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("No movies found in this category", ShadowToast.getTextOfLatestToast())
        assertNull(other.view<RecyclerView>(R.id.rvMovies).adapter)
        assertEquals(View.GONE, other.view<View>(R.id.shimmerContainer).visibility)
    }

    @Test
    fun aClaimedMovieIsMarkedAndNotOpenedAgain() {
        // Marks movie 2 as claimed before launch.
        prefs().edit().putBoolean("claimed_movie_2", true).apply()
        backend.json("get_movie_trailers.php", trailers)
        val screen = launch<MovieTrailersActivity>()
        val categories = screen.view<LinearLayout>(R.id.categoriesContainer)
        waitFor(stepMs = 100) { categories.childCount == 2 }
        val claimed = categories.getChildAt(0).findViewById<RecyclerView>(R.id.rvMovies).row(1)
        // Its row shows the check mark in place of the points, and tapping it shows a toast and
        // starts nothing.
        assertEquals(View.VISIBLE, claimed.findViewById<View>(R.id.tvCheckmark).visibility)
        assertEquals(View.GONE, claimed.findViewById<View>(R.id.tvPoints).visibility)
        claimed.performClick()
        assertEquals("You already claimed CP for this movie!", ShadowToast.getTextOfLatestToast())
        assertNull(nextStarted(screen))

        val seeAll = launch<SeeAllMoviesActivity>(Intent(app, SeeAllMoviesActivity::class.java).putExtra("category_name", "Action"))
        val grid = seeAll.view<RecyclerView>(R.id.rvMovies)
        waitFor(stepMs = 100) { grid.adapter != null }
        // In the full Action list, movie 1 at row 0 has no mark, and tapping the claimed movie 2
        // starts nothing.
        assertEquals(View.GONE, grid.row(0).findViewById<View>(R.id.tvCheckmark).visibility)
        grid.row(1).performClick()
        assertNull(nextStarted(seeAll))
    }
}
