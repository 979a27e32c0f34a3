/*
 * Checks where the splash screen sends the user. Without a stored user_id it opens onboarding and
 * makes no request. With a stored user it asks activation_status.php and picks a dashboard from
 * is_active. A 500 answer falls back on the stored login, while an unsuccessful answer wipes
 * prefs. routeFrom moves the clock past the 2 s check, keeps stepping until the screen finishes or
 * shows a retry button, then reads the intent it started.
 */
package com.galvitec.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @get:Rule val backend = TestBackend()

    /** Runs the splash through its 2 s check and 3 s wait until it starts the next screen. */
    private fun routeFrom(splash: SplashActivity): String {
        advance(2000)
        // advanceBy returns false, so inside the condition it only moves the clock 100 ms a turn
        // and never ends the wait itself.
        waitFor { splash.isFinishing || splash.findViewById<View>(R.id.btnRetry) != null || advanceBy(100) }
        return nextStarted(splash)!!.component!!.className
    }

    private fun advanceBy(ms: Long): Boolean { advance(ms); return false }

    @Test
    fun newUserGoesToOnboarding() {
        val splash = launch<SplashActivity>()
        assertEquals(OnboardingActivity::class.java.name, routeFrom(splash))
        assertEquals(0, backend.requests.size)
    }

    @Test
    fun storedUserGoesToTheDashboardItsActivationPicks() {
        prefs().edit().putInt("user_id", 7).apply()
        backend.json("activation_status.php", """{"success":true,"data":{"is_active":true}}""")
        assertEquals(DashboardActivatedActivity::class.java.name, routeFrom(launch<SplashActivity>()))
        // The user_id stored in prefs goes to the server as a query parameter.
        assertEquals("/api/activation_status.php?user_id=7", backend.requests.single().path)

        backend.json("activation_status.php", """{"success":true,"data":{"is_active":false}}""")
        assertEquals(DashboardActivity::class.java.name, routeFrom(launch<SplashActivity>()))
        // An inactive answer is written back to prefs as is_active false.
        assertFalse(prefs().getBoolean("is_active", true))
    }

    /**
     * Requests are recorded for the whole test, so times counts every splash launched so far, not
     * just the newest.
     */
    private fun asked(times: Int) {
        advance(2000)
        waitFor { backend.requestsTo("activation_status.php").size == times || advanceBy(100) }
    }

    @Test
    fun aServerErrorKeepsTheLoginAndAnAnswerAfterTheTimeoutOrAfterLeavingOpensNothing() {
        prefs().edit().putInt("user_id", 7).putBoolean("is_active", true).apply()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // Gives Robolectric's active network the internet capability before the launches below.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // A 500 answer keeps the stored user_id and routes from the stored is_active true.
        backend.json("activation_status.php", """{"success":false,"error":"busy"}""", 500)
        assertEquals(DashboardActivatedActivity::class.java.name, routeFrom(launch<SplashActivity>()))
        assertEquals(7, prefs().getInt("user_id", 0))

        // Each answer now arrives after 1 s, with is_active false.
        backend.answers["activation_status.php"] = {
            MockResponse().setHeadersDelay(1, TimeUnit.SECONDS).setBody("""{"success":true,"data":{"is_active":false}}""") }
        val late = launch<SplashActivity>()
        asked(2)
        // After 8 s the screen has started the activated dashboard from the stored value, not the
        // late false answer.
        advance(8000)
        assertEquals(DashboardActivatedActivity::class.java.name, nextStarted(late)!!.component!!.className)
        // Built directly, this splash is destroyed once its request (the third) has been sent.
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup()
        asked(3)
        left.pause().stop().destroy()
        advance(8000)
        // The real sleep lets the 1 s delayed answers arrive before the clock moves again. The
        // late splash must start nothing more.
        Thread.sleep(3000)
        advance(100)
        assertNull(nextStarted(late))
    }

    @Test
    fun unsuccessfulActivationAnswerClearsPrefsAndGoesToOnboarding() {
        // An unsuccessful answer removes every pref, not only the user_id.
        prefs().edit().putInt("user_id", 7).putString("first_name", "Ana").apply()
        backend.json("activation_status.php", """{"success":false,"error":"User not found"}""")
        assertEquals(OnboardingActivity::class.java.name, routeFrom(launch<SplashActivity>()))
        assertEquals(0, prefs().all.size)
    }
}
