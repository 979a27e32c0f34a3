/*
 * Covers the song list screen opened with a genre or with the trending flag: it fetches the
 * matching endpoint, shows songs in a two-column grid with duration, points or a claimed
 * checkmark, and opens the player for songs not yet claimed. The open helper turns name/value
 * pairs into intent extras, and each snackbar read advances the looper first so a just-posted
 * snackbar is laid out before its text is read. Failures hide the loading shimmer and show one of
 * two messages, depending on whether the answer was refused or could not be read.
 */
package com.galvitec.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeeAllMusicActivityTest {
    @get:Rule val backend = TestBackend()
    @Before fun freshSnackbars() = resetSnackbarManager()

    /** Waits for network answers while frames run, as a sync barrier of a pending layout holds them back. */

    private val songs = """{"success":true,"data":[
        {"id":8,"title":"Corner Store","artist":"K-Rell","genre":"Hip Hop","year":2024,"audio_url":"a8","points":6,"watch_seconds":35},
        {"id":9,"title":"Rooftop Talk","artist":"K-Rell","genre":"Hip Hop","year":2022,"audio_url":"a9","points":5,"watch_seconds":90}]}"""

    private fun open(vararg extras: Pair<String, Any>): SeeAllMusicActivity {
        val intent = Intent(app, SeeAllMusicActivity::class.java)
        // Only String and Boolean extras are handled; any other value type fails the cast.
        extras.forEach { (k, v) -> if (v is String) intent.putExtra(k, v) else intent.putExtra(k, v as Boolean) }
        return launch(intent)
    }

    private fun Activity.snackbar(): String? {
        advance(100)
        return findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }


    @Test
    fun genreListsItsSongsInTwoColumnsWithClaimedMarks() {
        // Song 9 is marked claimed before launch, so its cell shows the checkmark instead of
        // points.
        prefs().edit().putBoolean("claimed_music_9", true).apply()
        backend.json("get_music_by_genre.php", songs)
        val list = open("title" to "Hip Hop", "genre" to "Hip Hop")
        val grid = list.view<RecyclerView>(R.id.rvMusic)
        waitFor { grid.visibility == View.VISIBLE && grid.adapter?.itemCount == 2 }
        assertEquals("Hip Hop", list.view<TextView>(R.id.tvTitle).text.toString())
        // The genre is URL-encoded in the query, the space becoming %20.
        assertEquals("/api/get_music_by_genre.php?genre=Hip%20Hop", backend.requests.first().path)
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        assertEquals(View.GONE, list.view<View>(R.id.shimmerContainer).visibility)

        val open = grid.row(0)
        // 90 watch seconds are shown as 1m 30s.
        assertEquals("1m 30s", grid.row(1).findViewById<TextView>(R.id.tvDuration).text.toString())
        assertEquals(View.VISIBLE, grid.row(1).findViewById<View>(R.id.tvCheckmark).visibility)
        assertEquals(View.GONE, grid.row(1).findViewById<View>(R.id.tvPoints).visibility)
        assertEquals("6 CP", open.findViewById<TextView>(R.id.tvPoints).text.toString())
        assertEquals(View.GONE, open.findViewById<View>(R.id.tvCheckmark).visibility)

        // Tapping a claimed song shows a snackbar and starts nothing.
        grid.row(1).performClick()
        assertEquals("Already earned CP for this song!", list.snackbar())
        assertNull(nextStarted(list))
        open.performClick()
        // An unclaimed song opens the player with its id, its watch_seconds as watch_duration and
        // its audio_url.
        nextStarted(list)!!.let {
            assertEquals(MusicPlayerActivity::class.java.name, it.component!!.className)
            assertEquals(8, it.getIntExtra("music_id", 0))
            assertEquals(35, it.getIntExtra("watch_duration", 0))
            assertEquals("a8", it.getStringExtra("audio_url"))
        }
    }

    @Test
    fun trendingModeWinsOverAGenre() {
        backend.json("get_trending_music.php", songs)
        // With both is_trending and a genre set, only the trending endpoint is called.
        val list = open("title" to "Trending Now", "is_trending" to true, "genre" to "Pop")
        waitFor { list.view<RecyclerView>(R.id.rvMusic).adapter?.itemCount == 2 }
        assertTrue(backend.requestsTo("get_trending_music.php").isNotEmpty())
        assertTrue(backend.requestsTo("get_music_by_genre.php").isEmpty())
    }

    @Test
    fun unsuccessfulAnswerSaysFailedToLoadAndBrokenOneConnectionFailed() {
        backend.json("get_music_by_genre.php", """{"success":false,"error":"no genre"}""")
        val failed = open("genre" to "Jazz")
        waitFor { failed.snackbar() == "Failed to load" }
        assertEquals(View.GONE, failed.view<View>(R.id.shimmerContainer).visibility)

        backend.json("get_trending_music.php", "<html>oops</html>")
        // Snackbar state is reset so the first screen's Failed to load message cannot satisfy the
        // second wait.
        resetSnackbarManager()
        val broken = open("is_trending" to true)
        // An HTML body cannot be parsed, so it shows Connection failed rather than the refusal
        // message.
        waitFor { broken.snackbar() == "Connection failed" }
        assertEquals(View.GONE, broken.view<View>(R.id.shimmerContainer).visibility)
    }
}
