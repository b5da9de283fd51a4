/*
 * Drives HomeActivity either with a full panel saved or after T.loginDemo, checking what it shows
 * and what each button starts. With a panel the screen shows its playlist, expiry, banner, ticker
 * and a featured row, which is also stored under the playlist uid. With only a login the panel
 * parts hide and the account's expiry fills the label. Further tests cover the tiles, the account
 * dialog and list switching, the settings menu, refresh and exit, and a crash that is written to a
 * file and shown once on the next home.
 */
package com.calberen.player

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 4, 5 and 12: home, its menus, the crash report. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * ShadowDialog.reset clears Robolectric's record of earlier dialogs, so each test sees only
     * its own.
     */
    @Before fun reset() { T.reset(); ShadowDialog.reset() }

    /**
     * Reads the ids the featured adapter holds at the moment. The row fills only after its load,
     * so callers wait on it.
     */
    private fun featuredIds(h: HomeActivity) =
        (h.findViewById<RecyclerView>(R.id.featured).adapter as FeaturedAdapter).items.map { it.id }

    @Test fun homeShowsThePanelsDataAndTheProvidersFeaturedRow() {
        T.savePanel(T.fullPanel())
        val h = T.start(HomeActivity::class.java)
        assertEquals(h.getString(R.string.playlist_label, "Panel Xtream"), T.text(h, R.id.playlistName))
        assertEquals(h.getString(R.string.expires_on, "2027-01-31"), T.text(h, R.id.expires))
        // the placeholder takes the panel's expiry, then the account's once it is known; the label keeps the panel's
        T.until { T.text(h, R.id.deviceMessage).matches(Regex("Tu servicio vence el \\d\\d-\\p{L}+-20\\d\\d")) }
        assertEquals(h.getString(R.string.expires_on, "2027-01-31"), T.text(h, R.id.expires))
        assertEquals(View.VISIBLE, h.findViewById<View>(R.id.banner).visibility)
        // Panel messages are joined with a spaced bullet.
        assertEquals("Hola        •        Bienvenidos", T.text(h, R.id.ticker))
        assertTrue(T.text(h, R.id.clockTime).matches(Regex("\\d\\d:\\d\\d")))
        // the "Estrenos" category, newest first, the movie without a poster left out
        T.until { featuredIds(h) == listOf("202", "201") }
        // The same featured list is saved under the panel's playlist uid "panel-1".
        assertEquals(listOf("202", "201"), Store.loadFeatured(h, "panel-1")!!.second.map { it.id })
        assertEquals(h.getString(R.string.featured), T.text(h, R.id.rowTitle))
    }

    @Test fun withoutPanelTheAccountExpiryIsShownAndPanelPartsHide() {
        T.loginDemo()
        val h = T.start(HomeActivity::class.java)
        T.until { h.findViewById<View>(R.id.expires).visibility == View.VISIBLE }
        // With no panel, the account's expiry is shown as "Vence: " followed by day, month name
        // and year.
        assertTrue(T.text(h, R.id.expires).matches(Regex("Vence: \\d\\d-\\p{L}+-20\\d\\d")))
        assertEquals(View.GONE, h.findViewById<View>(R.id.messageBox).visibility)
        assertEquals(View.GONE, h.findViewById<View>(R.id.banner).visibility)
        // The ticker goes INVISIBLE rather than GONE, unlike the message box and banner.
        assertEquals(View.INVISIBLE, h.findViewById<View>(R.id.ticker).visibility)
    }

    @Test fun tilesAndFeaturedCardOpenTheirScreens() {
        T.loginDemo()
        val h = T.start(HomeActivity::class.java)
        // Clicks a view and returns the next intent that home started.
        fun opened(id: Int): Intent { h.findViewById<View>(id).performClick(); return shadowOf(h).nextStartedActivity }
        assertEquals(LiveActivity::class.java.name, opened(R.id.tileLive).component!!.className)
        // The movie and series tiles pass the Mode name in the "mode" extra.
        assertEquals("MOVIES", opened(R.id.tileMovies).getStringExtra("mode"))
        assertEquals("SERIES", opened(R.id.tileSeries).getStringExtra("mode"))
        assertEquals(SearchActivity::class.java.name, opened(R.id.btnSearch).component!!.className)
        T.until { featuredIds(h).isNotEmpty() }
        val row = h.findViewById<RecyclerView>(R.id.featured)
        // Both waits are needed, because the adapter can hold items before the RecyclerView has
        // laid out a child to click.
        T.until { row.childCount > 0 }
        row.getChildAt(0).performClick()
        assertEquals(DetailActivity::class.java.name, shadowOf(h).nextStartedActivity.component!!.className)
    }

    @Test fun accountDialogAndChoosingAnotherListRebindsHome() {
        T.savePanel(T.fullPanel())
        val h = T.start(HomeActivity::class.java)
        h.findViewById<View>(R.id.btnAccount).performClick()
        val (mac, key) = Store.deviceId(h)
        // The dialog text joins the device name, the playlist name, the panel expiry, the pair
        // from Store.deviceId and the version "1.0".
        assertEquals(h.getString(R.string.account_text, "Sala", "Panel Xtream", "2027-01-31", mac, key, "1.0"), T.message(T.dialog()))
        h.findViewById<View>(R.id.playlistName).performClick()
        // With two lists, clicking the playlist name offers a choice. Picking "Panel M3U" relabels
        // home and makes "panel-2" the current list.
        T.choose(T.dialog()!!, "Panel M3U")
        assertEquals(h.getString(R.string.playlist_label, "Panel M3U"), T.text(h, R.id.playlistName))
        assertEquals("panel-2", Store.current(h)?.uid)
    }

    @Test fun settingsOfferWhatAppliesAndOneListOnlyToasts() {
        T.loginDemo()
        val h = T.start(HomeActivity::class.java)
        h.findViewById<View>(R.id.playlistName).performClick()
        // A single list cannot be switched, so only a toast appears.
        assertEquals(h.getString(R.string.only_one_list), ShadowToast.getTextOfLatestToast())
        h.findViewById<View>(R.id.btnSettings).performClick()
        // The settings options must appear in exactly this order.
        val labels = listOf(R.string.opt_refresh, R.string.opt_check_update, R.string.opt_add_login,
            R.string.opt_clear_manual, R.string.opt_device).map { h.getString(it) }
        assertEquals(labels, T.items(T.dialog()!!))
        T.choose(T.dialog()!!, h.getString(R.string.opt_add_login))
        assertEquals(LoginActivity::class.java.name, shadowOf(h).nextStartedActivity.component!!.className)
        h.findViewById<View>(R.id.btnSettings).performClick()
        T.choose(T.dialog()!!, h.getString(R.string.opt_clear_manual))
        // Clearing the manual lists removes the login made in this test.
        assertTrue(Store.manualPlaylists(h).isEmpty())
    }

    @Test fun refreshRestartsThroughSplashAndExitCloses() {
        T.loginDemo()
        val h = T.start(HomeActivity::class.java)
        h.findViewById<View>(R.id.btnRefresh).performClick()
        val next = shadowOf(h).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, next.component!!.className)
        // Refresh goes back through the splash with FLAG_ACTIVITY_CLEAR_TASK set.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        val h2 = T.start(HomeActivity::class.java)
        h2.findViewById<View>(R.id.btnExit).performClick()
        assertTrue(h2.isFinishing)
    }

    @Test fun aCrashIsReportedOnceOnTheNextHome() {
        T.loginDemo()
        // Calls the installed default handler directly, and it leaves the crash text in
        // last_crash.txt under filesDir.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val file = File(T.ctx.filesDir, "last_crash.txt")
        assertTrue(file.readText().contains("boom"))
        T.start(HomeActivity::class.java)
        val d = T.dialog()!!
        // The next home shows the exception class and message, then deletes the file.
        assertTrue(T.message(d)!!.contains("IllegalStateException: boom"))
        assertFalse(file.exists())
        // Dismissing the dialog and resetting the record means the last check sees only what a
        // third home shows: nothing, since the report is gone.
        d.dismiss(); ShadowDialog.reset()
        T.start(HomeActivity::class.java)
        assertNull(T.dialog())
    }
}
