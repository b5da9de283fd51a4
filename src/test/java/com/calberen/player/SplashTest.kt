/*
 * Starts SplashActivity and checks where it routes, given an unreachable or an answering panel
 * URL, a saved panel and a saved login. A reachable panel's status decides the blocked or expired
 * message, an answered panel is kept for later starts, and an unreachable one falls back to the
 * saved copy. The ad panel makes the splash count down splash_seconds before routing, and OK skips
 * the ad. routed starts the splash and returns the activity it leads to.
 */
package com.calberen.player

import android.view.KeyEvent
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 1: start and route. */
@RunWith(RobolectricTestRunner::class)
class SplashTest {
    /**
     * A loopback URL on port 1 serves as a panel URL that gives no answer.
     */
    private val unreachable = "http://127.0.0.1:1/"
    private val adPanel = """{"status":"active","":{"splash":[{"image":"${T.XTREAM}/images/ad.png"}]},"settings":{"splash_seconds":3}}"""

    @Before fun reset() = T.reset()

    private fun routed(): android.app.Activity = T.follow(T.start(SplashActivity::class.java))

    @Test fun unreachablePanelWithoutSavedOneShowsConnectionError() {
        T.setPanelUrl(unreachable)
        val a = routed()
        assertEquals(ActivationActivity::class.java, a.javaClass)
        assertTrue(T.text(a, R.id.message).startsWith("No se pudo conectar"))
    }

    @Test fun unreachablePanelUsesSavedPanelAndGoesHomeWithAPlaylist() {
        T.setPanelUrl(unreachable)
        T.savePanel("""{"status":"active","device":{"name":"Sala"}}""")
        T.loginDemo()
        // Clearing the in-memory panel leaves only the saved copy for the splash to use.
        Store.setPanel(null)   // a new process: only the saved copy is left
        assertEquals(HomeActivity::class.java, routed().javaClass)
        assertEquals("Sala", Store.getPanel()?.name)
    }

    @Test fun blockedAndExpiredDevicesGoToActivationWithTheirMessage() {
        for ((status, msg) in listOf("blocked" to R.string.device_blocked, "expired" to R.string.device_expired)) {
            // Each pass resets first, so the first status's panel and routing do not carry into
            // the second.
            T.reset()
            val panel = T.serve(200, """{"status":"$status"}""".toByteArray())
            T.setPanelUrl(T.url(panel))
            val a = routed()
            // The panel is stopped after routing, because it was only needed for the splash's
            // request.
            panel.stop(0)
            assertEquals(ActivationActivity::class.java, a.javaClass)
            assertEquals(a.getString(msg), T.text(a, R.id.message))
        }
    }

    @Test fun answeredPanelWithoutPlaylistsGoesToActivation() {
        val panel = T.serve(200, """{"status":"active","device":{"name":"Sala"}}""".toByteArray())
        T.setPanelUrl(T.url(panel))
        val a = routed()
        panel.stop(0)
        assertEquals(ActivationActivity::class.java, a.javaClass)
        // An active panel without playlists shows activation with an empty message.
        assertEquals("", T.text(a, R.id.message))
        assertEquals("Sala", Store.getPanel()?.name)   // kept for the next start
    }

    @Test fun adCountsDownThenRoutesHome() {
        T.setPanelUrl(unreachable)
        T.savePanel(adPanel)
        T.loginDemo()
        val s = T.start(SplashActivity::class.java)
        val skip = s.findViewById<TextView>(R.id.skip)
        // With splash_seconds 3, the skip text counts down from 3.
        T.until { skip.text.toString() == s.getString(R.string.skip_in, 3) }
        // No screen starts while the ad is showing.
        assertNull(shadowOf(s).nextStartedActivity)
        // Four one-second steps cover the three-second count and then the routing.
        repeat(4) { shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals(HomeActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
    }

    @Test fun okKeySkipsTheAdOnceAndWithoutPlaylistsGoesToActivation() {
        T.setPanelUrl(unreachable)
        T.savePanel(adPanel)
        val s = T.start(SplashActivity::class.java)
        T.until { s.findViewById<TextView>(R.id.skip).text.isNotEmpty() }
        // OK is consumed and skips the ad.
        assertTrue(s.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)))
        s.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(ActivationActivity::class.java.name, shadowOf(s).nextStartedActivity.component!!.className)
        // Exactly one activity was started, so BACK and the rest of the countdown did not route
        // again.
        assertNull(shadowOf(s).nextStartedActivity)
    }
}
