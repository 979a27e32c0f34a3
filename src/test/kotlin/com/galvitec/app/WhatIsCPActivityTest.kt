/*
 * Robolectric tests for WhatIsCPActivity covering two things: the ten section cards it puts into
 * sectionsContainer, and its navigation drawer. The first test checks card contents and which of
 * body or bullets each card shows. The second test seeds the first and last name in prefs and
 * checks the name shown in the drawer. It then checks that drawer item 3 opens a contact dialog
 * until "user_activated" is true and opens LeaderboardActivity afterwards. Home must start
 * DashboardActivity and finish this screen.
 */
package com.galvitec.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WhatIsCPActivityTest {


    @Test
    fun showsTenSectionCardsWithTheirBodiesAndBullets() {
        val sections = launch<WhatIsCPActivity>().view<LinearLayout>(R.id.sectionsContainer)
        assertEquals(10, sections.childCount)
        // Looks up a view by id inside the i-th card, so every check below is about one card.
        val card = { i: Int, id: Int -> sections.getChildAt(i).findViewById<View>(id) }
        // Returns the text of each tvBullet row in card i's bulletsContainer, in order, so
        // bullets(1).size counts rows.
        val bullets = { i: Int -> (card(i, R.id.bulletsContainer) as LinearLayout).let { c ->
            (0 until c.childCount).map { c.getChildAt(it).findViewById<TextView>(R.id.tvBullet).text.toString() } } }

        // Icon and title are separate TextViews, joined here with one space to match the expected
        // heading.
        assertEquals("🎯 Overview", "${(card(0, R.id.tvIcon) as TextView).text} ${(card(0, R.id.tvTitle) as TextView).text}")
        // Card 0 shows only its body, and card 1 only its bullets; each card shows one form or the
        // other.
        assertEquals(View.GONE, card(0, R.id.bulletsContainer).visibility)
        assertEquals(View.GONE, card(1, R.id.tvBody).visibility)
        assertEquals(2, bullets(1).size)
        assertEquals("CP are not cash", bullets(2).first())
        assertEquals("Our Goal", (card(9, R.id.tvTitle) as TextView).text.toString())
    }

    @Test
    fun drawerGatesByActivationAndHomePicksTheDashboard() {
        prefs().edit().putString("first_name", "Ana").putString("last_name", "Lee").apply()
        val screen = launch<WhatIsCPActivity>()
        assertEquals("Ana Lee", screen.view<TextView>(R.id.drawerUserName).text.toString())
        screen.tapDrawer(3)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Makes Robolectric throw when a started intent resolves to no activity, so the contact
        // link fails and the toast below is expected.
        shadowOf(app).checkActivities(true)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnContact).performClick()
        assertEquals("Could not open the link", ShadowToast.getTextOfLatestToast())
        screen.tapDrawer(3)
        screen.tapDrawer(0)
        assertEquals(DashboardActivity::class.java.name, nextStarted(screen)!!.component!!.className)
        assertTrue(screen.isFinishing)

        // Same drawer item after activation: no dialog, the leaderboard opens instead.
        prefs().edit().putBoolean("user_activated", true).apply()
        val activated = launch<WhatIsCPActivity>()
        activated.tapDrawer(3)
        assertEquals(LeaderboardActivity::class.java.name, nextStarted(activated)!!.component!!.className)
    }
}
