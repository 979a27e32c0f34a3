package com.galvitec.app

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @get:Rule val backend = TestBackend()

    /** Runs the splash through its 2 s check and 3 s wait until it starts the next screen. */
    private fun routeFrom(splash: SplashActivity): String {
        advance(2000)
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
        assertEquals("/api/activation_status.php?user_id=7", backend.requests.single().path)

        backend.json("activation_status.php", """{"success":true,"data":{"is_active":false}}""")
        assertEquals(DashboardActivity::class.java.name, routeFrom(launch<SplashActivity>()))
        assertFalse(prefs().getBoolean("is_active", true))
    }

    @Test
    fun unsuccessfulActivationAnswerClearsPrefsAndGoesToOnboarding() {
        prefs().edit().putInt("user_id", 7).putString("first_name", "Ana").apply()
        backend.json("activation_status.php", """{"success":false,"error":"User not found"}""")
        assertEquals(OnboardingActivity::class.java.name, routeFrom(launch<SplashActivity>()))
        assertEquals(0, prefs().all.size)
    }
}
