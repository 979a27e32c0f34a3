/*
 * Robolectric tests for the leaderboard screen. They cover the podium for the top three, the list
 * ranked from fourth place, the user's own rank and highlight, and the 10-second refresh that
 * stops while the screen is paused. board serves a ranking in which points fall by ten per place
 * and user ids come from a fixed name list. Tests re-serve it in a new order and advance the clock
 * to watch a refresh land. rows creates and binds a view holder of type 0 for every adapter item
 * directly, so each row can be checked whether or not it is laid out.
 */
package com.galvitec.app

import android.animation.Animator
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import android.graphics.drawable.ColorDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class LeaderboardActivityTest {
    @get:Rule val backend = TestBackend()

    /**
     * A name's id is its index plus one, so the stored user_id selects the user's entry.
     */
    private val ids = listOf("Ana", "Ben", "Cid", "Dan", "Eve", "Bob", "Cy")

    /**
     * Points are ten times the number of places from the end: five names get 50, 40, 30, 20 and
     * 10.
     */
    private fun board(vararg names: String) = backend.json("get_leaderboard.php", """{"success":true,"data":[${
        names.mapIndexed { i, n -> """{"id":${ids.indexOf(n) + 1},"username":"u$n","first_name":"$n","last_name":"L","total_points":${(names.size - i) * 10}}""" }
            .joinToString(",")}]}""")

    private fun LeaderboardActivity.text(id: Int) = view<TextView>(id).text.toString()
    /** Waits for the network while frames run, so a pending layout cannot hold the answer back. */

    @Suppress("UNCHECKED_CAST")
    private fun LeaderboardActivity.rows() = view<RecyclerView>(R.id.rvLeaderboard).let { rv ->
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        (0 until adapter.itemCount).map { i -> adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }.itemView }
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun podiumTopThreeThenTheRestRankedFromFourWithOwnEntryHighlighted() {
        // The user is id 4, fourth of five with 20 points, so the card must show #4 and 20 CP.
        prefs().edit().putInt("user_id", 4).apply()
        backend.json("get_user.php", """{"success":true,"data":{"id":4,"email":"d@x.io","first_name":"Dan","last_name":"L","username":"ud","is_active":1}}""")
        board("Ana", "Ben", "Cid", "Dan", "Eve")
        val screen = launch<LeaderboardActivity>()
        waitFor { screen.text(R.id.tvUserRank) == "#4" }

        // The leader's slot shows the name, the points, the first letter as avatar, rank 1 and the
        // crown.
        assertEquals(listOf("Ana", "50 CP", "A", "1", "👑"), listOf(R.id.tvFirstName, R.id.tvFirstPoints,
            R.id.tvFirstAvatar, R.id.tvFirstRankNumber, R.id.tvFirstCrown).map { screen.text(it) })
        assertEquals(listOf("Ben", "40 CP", "2"), listOf(R.id.tvSecondName, R.id.tvSecondPoints, R.id.tvSecondRankNumber).map { screen.text(it) })
        assertEquals(listOf("Cid", "30 CP", "3"), listOf(R.id.tvThirdName, R.id.tvThirdPoints, R.id.tvThirdRankNumber).map { screen.text(it) })
        assertEquals("20 CP", screen.text(R.id.tvUserPoints))
        assertEquals("Dan L", screen.text(R.id.drawerUserName))

        // Rows start at place four; the user's row takes the highlight colour and the next row the
        // card colour.
        val rows = screen.rows()
        assertEquals(listOf("#4 Dan L 20 CP", "#5 Eve L 10 CP"), rows.map { "${it.text(R.id.tvRank)} ${it.text(R.id.tvName)} ${it.text(R.id.tvPoints)}" })
        val colour = { v: View -> (v.background as ColorDrawable).color }
        assertEquals(ContextCompat.getColor(screen, R.color.highlight_bg), colour(rows[0]))
        assertEquals(ContextCompat.getColor(screen, R.color.card_bg), colour(rows[1]))
    }

    @Test
    fun refreshesEveryTenSecondsAlsoAfterComingBack() {
        board("Ana")
        // Frames are paused, so the refresh is driven by clock advances alone.
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(LeaderboardActivity::class.java).setup()
        val screen = controller.get()
        waitFor { screen.text(R.id.tvFirstName) == "Ana" }
        board("Bob")
        advance(10_000)
        waitFor { screen.text(R.id.tvFirstName) == "Bob" }

        // While the screen is paused, no request is made even over 30 seconds; resuming fetches
        // once straight away.
        controller.pause()
        val calls = backend.requestsTo("get_leaderboard.php").size
        advance(30_000)
        assertEquals(calls, backend.requestsTo("get_leaderboard.php").size)
        controller.resume()
        waitFor { backend.requestsTo("get_leaderboard.php").size == calls + 1 }
        // A real-time pause lets the resume fetch finish before the reply changes, so the change
        // shows only through the next 10-second refresh.
        Thread.sleep(200)
        board("Cy")
        advance(10_000)
        waitFor { screen.text(R.id.tvFirstName) == "Cy" }
    }

    @Test
    fun podiumFillsOnlyThePlacesThereAreUsersForAndMarksTheUsersStand() {
        // The user is id 2 and is absent from the first ranking, so rank shows -- with 0 CP and
        // only the first podium place is visible.
        prefs().edit().putInt("user_id", 2).apply()
        board("Ana")
        val screen = launch<LeaderboardActivity>()
        waitFor { screen.text(R.id.tvFirstName) == "Ana" }
        val shown = { listOf(R.id.firstPlaceContainer, R.id.secondPlaceContainer, R.id.thirdPlaceContainer)
            .map { screen.view<View>(it).visibility == View.VISIBLE } }
        assertEquals(listOf(true, false, false), shown())
        assertEquals(listOf("--", "0 CP"), listOf(screen.text(R.id.tvUserRank), screen.text(R.id.tvUserPoints)))

        // With two users the user is second: the second stand holds a pulse animator in its tag,
        // and the first stand holds none.
        board("Ana", "Ben")
        advance(10_000)
        waitFor { screen.text(R.id.tvSecondName) == "Ben" }
        assertEquals(listOf(true, true, false), shown())
        assertEquals("#2", screen.text(R.id.tvUserRank))
        val stand = screen.view<CardView>(R.id.secondPodiumStand)
        assertNotNull(stand.getTag(R.id.tag_anim_scale_x))
        assertNull(screen.view<CardView>(R.id.firstPodiumStand).getTag(R.id.tag_anim_scale_x))
        val pulse = stand.getTag(R.id.tag_anim_scale_x) as Animator
        // Each refresh stores a new animator, and the replaced one is no longer started.
        advance(10_000)
        waitFor { stand.getTag(R.id.tag_anim_scale_x) !== pulse }
        assertFalse(pulse.isStarted)

        // Moving the user to third clears the second stand's tag and returns its scale to 1, and
        // the third stand takes the pulse; with only three users, the list below the podium is
        // empty.
        board("Ana", "Cid", "Ben")
        advance(10_000)
        waitFor { screen.text(R.id.tvThirdName) == "Ben" }
        assertEquals(listOf(true, true, true), shown())
        assertEquals(0, screen.view<RecyclerView>(R.id.rvLeaderboard).adapter!!.itemCount)
        assertNull(stand.getTag(R.id.tag_anim_scale_x))
        assertEquals(1f, stand.scaleX, 0.005f)
        assertNotNull(screen.view<CardView>(R.id.thirdPodiumStand).getTag(R.id.tag_anim_scale_x))
    }
}
