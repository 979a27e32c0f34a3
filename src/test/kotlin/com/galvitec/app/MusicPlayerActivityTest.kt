/*
 * Drives the song player screen under Robolectric against a stubbed backend. An intent carrying a
 * song's id, points and listen length opens the screen, the Claim button starts a timed listen,
 * and once it unlocks a click posts the reward and closes the screen. Each test stores the
 * signed-in user id and serves the trending list before launch, and queues the reward answer
 * before clicking Claim, so the order of stubbing matters. Listening is timed in real milliseconds
 * because the timer reads the wall clock, while frames and posted checks are driven through the
 * looper.
 */
package com.galvitec.app

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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

@RunWith(RobolectricTestRunner::class)
class MusicPlayerActivityTest {
    /**
     * A fresh stub backend per test; tests register a canned JSON answer per endpoint and later
     * read the recorded requests to check what the screen sent.
     */
    @get:Rule val backend = TestBackend()

    /** Waits for network answers while frames run, as a sync barrier of a pending layout holds them back. */

    private fun song(seconds: Int = 60) = Intent(app, MusicPlayerActivity::class.java).putExtra("music_id", 4)
        .putExtra("title", "Gravel Road").putExtra("artist", "Iron Orchard").putExtra("audio_url", "gravel-road")
        .putExtra("points", 7).putExtra("watch_duration", seconds)

    /**
     * The same button carries the whole flow through its label: Start Listening, then Listening...
     * while disabled, then Claim N CP once enabled.
     */
    private fun MusicPlayerActivity.claim() = view<TextView>(R.id.btnClaim)

    /**
     * Stores user id 7 and serves a trending list of three songs that includes the playing song
     * (id 4). The next-songs list is then expected to leave id 4 out and show the other two in
     * their served order.
     */
    private fun signedIn() {
        prefs().edit().putInt("user_id", 7).apply()
        backend.json("get_trending_music.php", """{"success":true,"data":[
            {"id":1,"title":"Bright Side","artist":"Nova Lane","genre":"Pop","year":2023,"audio_url":"a1","points":5,"watch_seconds":30},
            {"id":4,"title":"Gravel Road","artist":"Iron Orchard","genre":"Rock","year":2021,"audio_url":"a4","points":7,"watch_seconds":60},
            {"id":8,"title":"Corner Store","artist":"K-Rell","genre":"Hip Hop","year":2024,"audio_url":"a8","points":6,"watch_seconds":35}]}""")
    }

    /**
     * Taps Start Listening and runs both clocks (the timer reads the wall clock, its checks run on the
     * looper) until Claim shows; returns the real milliseconds that took.
     */
    private fun MusicPlayerActivity.listen(): Long {
        claim().performClick()
        assertEquals("Listening...", claim().text.toString())
        assertFalse(claim().isEnabled)
        // Timing starts only after the click, so the returned figure covers just the disabled
        // Listening phase.
        val start = System.currentTimeMillis()
        waitFor { claim().isEnabled }
        return System.currentTimeMillis() - start
    }

    @Test
    fun listeningForTheWholeTimeThenClaimingCreditsTheSongOnce() {
        signedIn()
        backend.json("reward_music_points.php", """{"success":true,"data":{"success":true,"new_balance":7,"earned":7}}""")
        val player = launch<MusicPlayerActivity>(song(seconds = 2))
        // The web view must load an embed path built from the intent's audio_url extra, not from
        // the trending entry for the same id, which carries a different audio_url.
        assertTrue(shadowOf(player.view<WebView>(R.id.webView)).lastLoadedUrl.endsWith("/embed/gravel-road"))
        val next = player.view<RecyclerView>(R.id.rvNextSongs)
        // The next-songs list becomes visible only after the trending answer arrives; the extra
        // 100 ms lets layout bind rows, since findViewHolderForAdapterPosition returns null for
        // unbound positions and the !! would fail.
        waitFor { next.visibility == View.VISIBLE }
        advance(100)
        assertEquals(listOf("Bright Side", "Corner Store"), (0 until next.adapter!!.itemCount).map {
            next.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvTitle).text.toString() })

        assertEquals("Start Listening", player.claim().text.toString())
        // Claim must not unlock before the full two seconds of wall time have passed.
        assertTrue(player.listen() >= 2000)
        assertEquals("Claim 7 CP", player.claim().text.toString())
        assertTrue(player.claim().isEnabled)

        // With the reward answer already queued, this click sends the claim; success finishes the
        // screen, stores claimed_music_4 and toasts the earned points.
        player.claim().performClick()
        waitFor { player.isFinishing }
        assertTrue(prefs().getBoolean("claimed_music_4", false))
        assertEquals("You earned 7 CP!", ShadowToast.getTextOfLatestToast())
        // Keys are sorted before comparing, so the field order the screen writes does not matter,
        // but each key and value must match: music_id 4 and points 7 from the intent, user_id 7
        // from preferences.
        assertEquals("""{"music_id":4,"points":7,"user_id":7}""",
            backend.requestsTo("reward_music_points.php").single().body.readUtf8().let { sortedJson(it) })
    }

    /**
     * Rebuilds a flat JSON object with keys in alphabetical order, writing each value back as Gson
     * prints it; nested values are kept whole, not sorted.
     */
    private fun sortedJson(s: String) = com.google.gson.JsonParser.parseString(s).asJsonObject.entrySet()
        .sortedBy { it.key }.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }

    @Test
    fun alreadyClaimedSongClosesAtOnce() {
        signedIn()
        // A stored claim flag for the same id makes the screen finish already during launch, with
        // a toast and no request at all, not even the trending list.
        prefs().edit().putBoolean("claimed_music_4", true).apply()
        val player = launch<MusicPlayerActivity>(song())
        assertTrue(player.isFinishing)
        assertEquals("You already earned CP for this song.", ShadowToast.getTextOfLatestToast())
        assertTrue(backend.requests.isEmpty())
    }

    @Test
    fun failedClaimKeepsTheButtonForAnotherTry() {
        signedIn()
        val player = launch<MusicPlayerActivity>(song(seconds = 1))
        player.listen()
        // The reward answer is swapped only after listening, so the first claim gets success false
        // and its error text is expected after the Failed: prefix.
        backend.json("reward_music_points.php", """{"success":false,"error":"Unknown music id 4"}""")
        player.claim().performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Failed: Unknown music id 4" }
        // A body that is not JSON must reach the connection-failure message rather than the
        // refusal message.
        backend.json("reward_music_points.php", "not json")
        player.claim().performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Connection failed") == true }
        // After both failures the button keeps its claim label and stays enabled and no claimed
        // flag is written, so a retry needs no new listen.
        assertEquals("Claim 7 CP", player.claim().text.toString())
        assertTrue(player.claim().isEnabled)
        assertFalse(player.isFinishing)
        assertFalse(prefs().getBoolean("claimed_music_4", false))

        backend.json("reward_music_points.php", """{"success":true,"data":{"success":true,"new_balance":7,"earned":7}}""")
        player.claim().performClick()
        waitFor { player.isFinishing }
        // Three requests are recorded: the refused one, the unparsable one and the successful
        // retry.
        assertEquals(3, backend.requestsTo("reward_music_points.php").size)
    }

    @Test
    fun leavingTheScreenPausesTheTimerUntilListeningStartsAgain() {
        signedIn()
        // With the choreographer paused, frame callbacks run only as the looper clock is advanced,
        // so each advance call below decides when posted work runs.
        ShadowChoreographer.setPaused(true)
        val screen = Robolectric.buildActivity(MusicPlayerActivity::class.java, song(seconds = 2)).setup()
        val player = screen.get()
        player.claim().performClick()
        // Twenty rounds of 50 ms real sleep plus 50 ms looper time move both clocks by about one
        // second, half of the two-second listen.
        repeat(20) { Thread.sleep(50); advance(50) }
        screen.pause()
        // Pausing the activity midway must show the paused status text.
        assertTrue(player.view<TextView>(R.id.tvWatchStatus).text.startsWith("🔄 Timer paused"))
        // Another 1.5 s passes on both clocks while paused, so a timer that kept counting would
        // already have passed two seconds.
        repeat(30) { Thread.sleep(50); advance(50) }
        screen.resume()
        // After resume the button is back at Start Listening and enabled, so the earlier second is
        // dropped and the next listen again needs the full 2000 ms.
        advance(1000)
        assertEquals("Start Listening", player.claim().text.toString())
        assertTrue(player.claim().isEnabled)
        assertTrue(player.listen() >= 2000)
        assertEquals("Claim 7 CP", player.claim().text.toString())
    }
}
