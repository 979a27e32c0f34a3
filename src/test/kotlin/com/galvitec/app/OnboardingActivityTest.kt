/*
 * Checks the three-page onboarding pager: Continue moves one page at a time, the last page's Get
 * Started and the first page's Skip both open sign-in, and a recreated screen comes back on the
 * page it showed. Buttons are looked up inside the page the pager's inner RecyclerView has bound
 * at the current position, so each lookup first advances the looper to let layout bind that page.
 */
package com.galvitec.app

import android.widget.Button
import androidx.viewpager2.widget.ViewPager2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    private fun OnboardingActivity.page() = view<ViewPager2>(R.id.viewPager)

    /**
     * ViewPager2 holds its pages in a RecyclerView as child 0; after 100 ms of layout the holder
     * at currentItem is bound, otherwise the !! fails. The button is searched only inside that
     * page's view.
     */
    private fun OnboardingActivity.pageButton(id: Int): Button {
        advance(100)
        val pages = page().getChildAt(0) as androidx.recyclerview.widget.RecyclerView
        val holder = pages.findViewHolderForAdapterPosition(page().currentItem)!!
        return holder.itemView.findViewById(id)
    }

    @Test
    fun continueWalksThreePagesAndGetStartedOpensSignIn() {
        val onboarding = launch<OnboardingActivity>()
        assertEquals(3, onboarding.page().adapter!!.itemCount)
        onboarding.pageButton(R.id.btnContinue).performClick()
        assertEquals(1, onboarding.page().currentItem)
        onboarding.pageButton(R.id.btnContinue).performClick()
        assertEquals(2, onboarding.page().currentItem)
        // Get Started must start sign-in and also finish onboarding, as the isFinishing check
        // below requires.
        onboarding.pageButton(R.id.btnStart).performClick()

        assertEquals(SignInActivity::class.java.name, nextStarted(onboarding)!!.component!!.className)
        assertTrue(onboarding.isFinishing)
    }

    @Test
    fun aRecreatedScreenKeepsThePageItShowed() {
        val controller = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        controller.get().pageButton(R.id.btnContinue).performClick()
        controller.get().pageButton(R.id.btnContinue).performClick()
        // recreate rebuilds the activity through its saved state; the page index 2 must survive,
        // and its Get Started button must still work.
        val again = controller.recreate().get()
        assertEquals(2, again.page().currentItem)
        again.pageButton(R.id.btnStart).performClick()
        assertEquals(SignInActivity::class.java.name, nextStarted(again)!!.component!!.className)
    }

    @Test
    fun skipOpensSignInFromTheFirstPage() {
        val onboarding = launch<OnboardingActivity>()
        onboarding.pageButton(R.id.btnSkip).performClick()
        assertEquals(SignInActivity::class.java.name, nextStarted(onboarding)!!.component!!.className)
    }
}
