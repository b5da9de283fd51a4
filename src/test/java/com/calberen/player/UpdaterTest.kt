/*
 * Exercises Updater as HomeActivity triggers it from the update record of a saved panel. The
 * record's version, url, notes and required flag decide which dialog Home shows. Downloads come
 * from local HTTP servers made by T.serve. Dialog results are awaited with T.until, which keeps
 * running the main looper until the work finishes.
 */
package com.calberen.player

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 11: the updater, from Home with a saved panel's update record. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    /**
     * Clearing dialogs makes T.dialog return only dialogs from this test. A demo list is added and
     * selected before Home starts.
     */
    @Before fun reset() { T.reset(); ShadowDialog.reset(); T.loginDemo() }

    /**
     * The panel holds nothing but the update record.
     */
    private fun panelWithUpdate(version: String, url: String, required: Boolean = false) = T.savePanel(
        """{"update":{"version":"$version","url":"$url","notes":"Mejoras","required":$required}}""")

    private fun home() = T.start(HomeActivity::class.java)

    /**
     * 1.10 beats 1.9, so parts compare as numbers, not text. 1.4 against 1.4.0 is not newer.
     */
    @Test fun versionComparison() {
        assertTrue(Updater.isNewer("1.4.2", "1.4.0"))
        assertTrue(Updater.isNewer("1.10", "1.9"))
        assertFalse(Updater.isNewer("1.4", "1.4.0"))
        assertFalse(Updater.isNewer("1.0", "1.0.1"))
    }

    @Test fun newerVersionIsAskedOncePerVersionUnlessRequired() {
        panelWithUpdate("2.1", "http://127.0.0.1:1/app.apk")
        home()
        val d = T.dialog()!!
        // The prompt names the offered version and the installed 1.0, with the notes after a blank
        // line.
        assertEquals(T.ctx.getString(R.string.update_msg, "2.1", "1.0") + "\n\nMejoras", T.message(d))
        d.dismiss(); ShadowDialog.reset()
        // The same optional version is not offered a second time.
        home()
        assertNull(T.dialog())

        // A required version is shown on every Home start and cannot be dismissed by cancelling.
        // Nothing is downloaded here, so the url is never fetched.
        panelWithUpdate("2.2", "http://127.0.0.1:1/app.apk", required = true)
        repeat(2) {
            ShadowDialog.reset()
            home()
            assertFalse(shadowOf(T.dialog()!!).isCancelable)
        }
    }

    /**
     * The offered 1.0 equals the installed version, so the manual check from the settings menu
     * only shows the up-to-date toast.
     */
    @Test fun manualCheckWithNothingNewerSaysUpToDate() {
        panelWithUpdate("1.0", "http://127.0.0.1:1/app.apk")
        val h = home()
        h.findViewById<View>(R.id.btnSettings).performClick()
        T.choose(T.dialog()!!, h.getString(R.string.opt_check_update))
        T.until { ShadowToast.getTextOfLatestToast() == h.getString(R.string.up_to_date, "1.0") }
    }

    /**
     * A 1000-byte body is rejected as not an APK. The failure dialog then offers retry.
     */
    @Test fun tooSmallDownloadFailsWithRetry() {
        val server = T.serve(200, ByteArray(1000))
        panelWithUpdate("3.0", T.url(server) + "app.apk")
        home()
        T.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        T.until { T.message(T.dialog())?.startsWith("No se pudo actualizar") == true }
        assertEquals(T.ctx.getString(R.string.update_failed, "El archivo descargado no parece un APK"), T.message(T.dialog()))
        assertEquals(T.ctx.getString(R.string.retry), T.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).text)
        server.stop(0)
    }

    /**
     * The latch holds the server's answer until Home is destroyed. The file still completes at
     * 150000 bytes, but no failure dialog may appear for the gone activity.
     */
    @Test fun leavingHomeDuringTheDownloadShowsNoFailure() {
        val release = java.util.concurrent.CountDownLatch(1)
        val server = T.serve { release.await(); 200 to ByteArray(150_000) }
        panelWithUpdate("3.2", T.url(server) + "app.apk")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        T.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        T.idle()
        home.pause().stop().destroy()
        ShadowDialog.reset()
        release.countDown()
        T.until { File(home.get().cacheDir, "updates/calberen-update.apk").length() == 150_000L }
        // The pause and looper run give any late callback time to post a dialog before asserting
        // none.
        Thread.sleep(300); T.idle()
        assertNull(T.dialog())
        server.stop(0)
    }

    /**
     * The server records the requested path to show that the version is appended as a query.
     */
    @Test fun downloadedApkWaitsForThePermissionThenInstallsThroughTheFileProvider() {
        var asked = ""
        val server = T.serve { asked = it; 200 to ByteArray(150_000) }
        panelWithUpdate("3.1", T.url(server) + "app.apk")
        val h = home()
        T.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        T.until { T.message(T.dialog()) == h.getString(R.string.allow_install_msg) }
        assertEquals("/app.apk?v=3.1", asked)
        // Without permission to install packages, confirming opens the system's unknown-sources
        // settings.
        T.dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        T.idle()
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(h).nextStartedActivity.action)

        // Once install permission is granted, resuming starts ACTION_VIEW on the FileProvider
        // content URI of the cached APK.
        shadowOf(h.packageManager).setCanRequestPackageInstalls(true)
        Updater.resumePendingInstall(h)
        val install = shadowOf(h).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.calberen.player.files/updates/calberen-update.apk", install.data.toString())
        server.stop(0)
    }
}
