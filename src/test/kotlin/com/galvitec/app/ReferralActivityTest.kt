/*
 * Tests the referral screen, which on open first asks the server to check and award referrals (an
 * answer that also carries the code and totals) and then loads the list of invited users. Rows
 * show a display name, a join date and either awarded points or a pending mark; copy, share and a
 * clickable support link are checked through the clipboard, started intents and toasts. A failed
 * award check still lets the list load, and an empty list shows the empty view.
 */
package com.galvitec.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ReferralActivityTest {
    @get:Rule val backend = TestBackend()

    private fun ReferralActivity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Creates a holder and binds row i into it directly, without layout, so any row can be read
     * whether or not it is on screen; the cast lets a plain ViewHolder be bound.
     */
    @Suppress("UNCHECKED_CAST")
    private fun ReferralActivity.row(i: Int): View = view<RecyclerView>(R.id.rvReferrals).let { rv ->
        val adapter = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, i) }.itemView
    }

    private fun signedInWithCode() {
        prefs().edit().putInt("user_id", 3).apply()
        backend.json("check_and_award_referrals.php",
            """{"success":true,"data":{"referral_code":"REFABC123","total_referrals":3,"total_earned":50}}""")
    }

    @Test
    fun awardCheckThenCodeTotalsAndInvitedFriendsWithDatesAndPending() {
        signedInWithCode()
        backend.json("get_referral_list.php", """{"success":true,"data":[
            {"username":"bobby","first_name":"Bob","last_name":"Ray","created_at":"2026-03-05 14:20:00","points_awarded":50,"referred_user_active":1},
            {"username":"cyd","first_name":"Cyd","last_name":"","created_at":"2026-11-30 08:00:00","points_awarded":0,"referred_user_active":0},
            {"username":"dee","first_name":"Dee","last_name":"Fox","created_at":"2026-12-01","points_awarded":0,"referred_user_active":0}]}""")
        val screen = launch<ReferralActivity>()
        // Waits for both answers: the list visible and the total taken from the award check.
        waitFor { screen.view<View>(R.id.rvReferrals).visibility == View.VISIBLE && screen.text(R.id.tvTotalEarned) == "50 CP" }

        assertEquals(listOf("REFABC123", "3"), listOf(screen.text(R.id.tvReferralCode), screen.text(R.id.tvTotalReferrals)))
        val calls = backend.requests.map { it.path!!.substringAfterLast('/') }
        // The list request must be recorded after the award request, compared on the last path
        // segment with its query.
        assertTrue(calls.indexOf("get_referral_list.php?user_id=3") > calls.indexOf("check_and_award_referrals.php?user_id=3"))
        assertEquals(View.GONE, screen.view<View>(R.id.tvEmpty).visibility)

        val rows = (0..2).map { screen.row(it) }
        // Name, date and points of each row are joined into one string for comparison.
        val shown = rows.map { r -> listOf(R.id.tvName, R.id.tvDate, R.id.tvPoints).joinToString(" | ") { r.findViewById<TextView>(it).text } }
        // An empty last name shows the username instead, a full timestamp is reformatted to month,
        // day and year while a date without time is shown unchanged, and zero points on an
        // inactive user show the pending mark.
        assertEquals(listOf("Bob Ray | Mar 05, 2026 | +50 CP", "cyd | Nov 30, 2026 | ⏳ Pending Activation",
            "Dee Fox | 2026-12-01 | ⏳ Pending Activation"), shown)
        // Awarded points are drawn in the gold colour.
        assertEquals(ContextCompat.getColor(screen, R.color.gold), rows[0].findViewById<TextView>(R.id.tvPoints).currentTextColor)
    }

    @Test
    fun copyShareAndTheSupportTeamLink() {
        signedInWithCode()
        backend.json("get_referral_list.php", """{"success":true,"data":[]}""")
        val screen = launch<ReferralActivity>()
        waitFor { screen.text(R.id.tvReferralCode) == "REFABC123" }

        screen.view<View>(R.id.btnCopyCode).performClick()
        val clip = (screen.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("REFABC123", clip.getItemAt(0).text.toString())
        assertEquals("Referral code copied!", ShadowToast.getTextOfLatestToast())

        screen.view<View>(R.id.btnShare).performClick()
        val chooser = nextStarted(screen)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share intent travels inside the chooser as EXTRA_INTENT; this form of
        // getParcelableExtra is deprecated on newer API levels.
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Use my referral code: REFABC123"))

        val support = screen.view<TextView>(R.id.tvSupportText)
        val text = support.text as Spanned
        // Exactly one clickable span is expected, and it covers the words support team.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("support team", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
        link.onClick(support)
        assertEquals("https://t.me/example_support", nextStarted(screen)!!.dataString)
        // checkActivities(true) makes started intents that no activity handles fail, so the second
        // click reaches the path that toasts instead.
        org.robolectric.Shadows.shadowOf(app).checkActivities(true)
        link.onClick(support)
        assertEquals("Could not open the link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedAwardCheckStillLoadsTheListAndAnEmptyListSaysSo() {
        prefs().edit().putInt("user_id", 3).apply()
        // The award check fails with HTTP 500 and success false.
        backend.json("check_and_award_referrals.php", """{"success":false,"error":"boom"}""", 500)
        backend.json("get_referral_list.php", """{"success":true,"data":[]}""")
        val screen = launch<ReferralActivity>()
        waitFor { screen.view<View>(R.id.tvEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, screen.view<View>(R.id.rvReferrals).visibility)
        assertEquals(View.GONE, screen.view<View>(R.id.shimmerList).visibility)
        // The total falls back to 0 CP when the award check fails, and the loading shimmer is
        // hidden.
        assertEquals("0 CP", screen.text(R.id.tvTotalEarned))
    }
}
