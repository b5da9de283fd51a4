/*
 * Robolectric tests of ActivationActivity. They check the device MAC and key, the message from the
 * "msg" extra, the support text and the version it shows, and which screens its login and retry
 * buttons start. They run first with the default support text, then with panel settings that set
 * the text and refuse manual lists.
 */
package com.calberen.player

import android.content.Intent
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 2: activation. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    @Before fun reset() = T.reset()

    private fun open(msg: String) =
        T.start(ActivationActivity::class.java, Intent(T.ctx, ActivationActivity::class.java).putExtra("msg", msg))

    @Test fun showsDeviceIdMessageDefaultSupportAndLeadsToRetryAndLogin() {
        val a = open("Sin conexión")
        val (mac, key) = Store.deviceId(a)
        assertEquals(mac, T.text(a, R.id.mac))
        assertEquals(key, T.text(a, R.id.key))
        assertEquals("Sin conexión", T.text(a, R.id.message))
        assertEquals(a.getString(R.string.default_support), T.text(a, R.id.support))
        assertEquals(a.getString(R.string.version_label, "1.0"), T.text(a, R.id.version))

        // Login is clicked first; each nextStartedActivity read takes the next started screen in
        // order, so Login's check comes before Retry's.
        a.findViewById<View>(R.id.btnLogin).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(SplashActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun panelSupportTextAndNoLoginWhenManualListsAreNotAllowed() {
        T.savePanel("""{"settings":{"support_text":"WhatsApp 555","allow_manual_login":false}}""")
        // A blank message hides the message view.
        val a = open("")
        assertEquals("WhatsApp 555", T.text(a, R.id.support))
        assertEquals(View.GONE, a.findViewById<View>(R.id.message).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.btnLogin).visibility)
    }
}
