/*
 * Robolectric test that the sign-in screen's terms link opens the legal policy screen, and that
 * its sections and table of contents work together. Nineteen section cards start collapsed.
 * Tapping a card header or the matching contents entry toggles that section.
 */
package com.galvitec.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegalPolicyActivityTest {

    @Test
    fun termsLinkOpensNineteenCollapsedSectionsThatHeaderAndContentsTapsToggle() {
        val signIn = launch<SignInActivity>()
        signIn.view<TextView>(R.id.tvTermsLink).performClick()
        // Launches the policy screen with the same intent that sign-in started.
        val policy = launch<LegalPolicyActivity>(nextStarted(signIn)!!)
        val sections = policy.view<LinearLayout>(R.id.sectionsContainer)
        val toc = policy.view<LinearLayout>(R.id.tocContainer)
        assertEquals(19, sections.childCount)
        assertEquals(19, toc.childCount)
        val cards = (0 until 19).map { sections.getChildAt(it) as CardView }
        fun content(i: Int) = cards[i].findViewById<TextView>(R.id.tvSectionContent)
        // Every section has non-blank content and starts hidden.
        assertTrue(cards.indices.all { content(it).visibility == View.GONE && content(it).text.isNotBlank() })

        val last = cards[18]
        assertEquals("Section 19", last.findViewById<TextView>(R.id.tvSectionNumber).text.toString())

        // The header expands section 19, and its contents entry collapses it again.
        last.findViewById<View>(R.id.headerLayout).performClick()
        assertEquals(View.VISIBLE, content(18).visibility)
        toc.getChildAt(18).performClick()
        assertEquals(View.GONE, content(18).visibility)
        // Opening section 3 from the contents leaves it as the only open section.
        toc.getChildAt(2).performClick()
        assertEquals(listOf(2), cards.indices.filter { content(it).visibility == View.VISIBLE })
        fun title(i: Int) = cards[i].findViewById<TextView>(R.id.tvSectionTitle).text
        // Each contents entry reads its number, a dot and the section title.
        assertTrue(cards.indices.all { (toc.getChildAt(it) as TextView).text.toString() == "${it + 1}. ${title(it)}" })

        policy.view<View>(R.id.btnBack).performClick()
        assertTrue(policy.isFinishing)
    }
}
