/*
 * With started = false nothing listens on the backend port, so the splash's request fails. The
 * test expects the error view with a retry button and the logo hidden. After a retry it expects a
 * "Still no connection" message, and no next screen even 10 s later.
 */
package com.galvitec.app

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashNetworkErrorTest {
    @get:Rule val backend = TestBackend(started = false)

    @Test
    fun unreachableServerShowsTheNetworkErrorViewWithRetry() {
        val splash = launch<SplashActivity>()
        advance(2000)
        waitFor { splash.findViewById<View>(R.id.btnRetry) != null }

        assertEquals("Unable to connect.", splash.view<TextView>(R.id.tvErrorMessage).text.toString())
        assertEquals(View.GONE, splash.view<View>(R.id.logoImage).visibility)
        splash.view<TextView>(R.id.btnRetry).performClick()
        waitFor { splash.view<TextView>(R.id.tvErrorMessage).text.startsWith("⚠️ Still no connection") }
        advance(10000)
        assertNull(nextStarted(splash))
    }
}
