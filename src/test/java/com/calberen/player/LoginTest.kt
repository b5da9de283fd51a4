/*
 * Exercises LoginActivity's Xtream login both with and without a panel's DNS list. fill types into
 * the other-server field only when a URL is given, then fills the user and password and presses
 * enter. error waits for the error view and returns its text. A successful login saves one manual
 * Xtream playlist, selects it and opens home, while empty fields and refused logins save nothing.
 */
package com.calberen.player

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 3: Xtream login against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Before fun reset() = T.reset()

    private fun fill(a: LoginActivity, url: String?, user: String, pass: String) {
        url?.let { a.findViewById<EditText>(R.id.otherServer).setText(it) }
        a.findViewById<EditText>(R.id.user).setText(user)
        a.findViewById<EditText>(R.id.pass).setText(pass)
        a.findViewById<View>(R.id.btnEnter).performClick()
    }

    private fun error(a: LoginActivity): String {
        T.until { a.findViewById<View>(R.id.error).visibility == View.VISIBLE }
        return T.text(a, R.id.error)
    }

    @Test fun typedServerLoginSavesSelectsAndOpensHome() {
        val a = T.start(LoginActivity::class.java)
        // Without a panel there is no DNS spinner, only the field for typing a server.
        assertEquals(View.GONE, a.findViewById<View>(R.id.server).visibility)
        // A trailing slash is typed, and the saved URL is expected without it.
        fill(a, T.XTREAM + "/", "demo", "demo123")
        val home = T.follow(a)
        assertEquals(HomeActivity::class.java, home.javaClass)
        val pl = Store.manualPlaylists(a).single()
        assertTrue(pl.isManual && pl.isXtream)
        assertEquals(T.XTREAM, pl.url)
        assertEquals(pl.uid, Store.current(a)?.uid)
        assertEquals(home.getString(R.string.playlist_label, pl.name), T.text(home, R.id.playlistName))
    }

    @Test fun dnsEntryLoginKeepsTheDnsId() {
        T.savePanel("""{"dns":[{"":7,"name":"Servidor A","url":"${T.XTREAM}"}]}""")
        val a = T.start(LoginActivity::class.java)
        // A panel DNS list shows the spinner and hides the typed field while a DNS entry is
        // selected.
        assertEquals(View.GONE, a.findViewById<View>(R.id.otherServer).visibility)
        a.findViewById<Spinner>(R.id.server).setSelection(0)
        fill(a, null, "demo", "demo123")
        T.follow(a)
        val pl = Store.manualPlaylists(a).single()
        // The saved playlist takes the DNS entry's id and name.
        assertEquals(7, pl.dnsId)
        assertEquals("Servidor A", pl.name)
    }

    @Test fun emptyFieldsAreReportedAndNothingIsSent() {
        T.savePanel("""{"dns":[{"":7,"name":"Servidor A","url":"${T.XTREAM}"}]}""")
        val a = T.start(LoginActivity::class.java)
        // Position 1 follows the single DNS entry, so it is the other-server choice. The typed
        // field shows only once that selection has been handled.
        a.findViewById<Spinner>(R.id.server).setSelection(1)   // "other server"
        T.idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.otherServer).visibility)
        fill(a, "", "demo", "demo123")
        // An empty server gives fill_all, and a missing password with a server filled in gives
        // fill_user_pass.
        assertEquals(a.getString(R.string.fill_all), error(a))
        fill(a, T.XTREAM, "demo", "")
        assertEquals(a.getString(R.string.fill_user_pass), error(a))
        assertTrue(Store.manualPlaylists(a).isEmpty())
    }

    @Test fun wrongPasswordAndExpiredAccountShowTheReason() {
        val a = T.start(LoginActivity::class.java)
        fill(a, T.XTREAM, "demo", "mala")
        assertEquals(a.getString(R.string.login_failed, "Usuario o contraseña incorrectos"), error(a))
        // Hiding the error again makes the next error call wait for the new message instead of
        // returning the old one.
        a.findViewById<View>(R.id.error).visibility = View.GONE
        fill(a, T.XTREAM, "vencido", "vencido123")
        // The expired account's reason reads "Cuenta Expired".
        assertEquals(a.getString(R.string.login_failed, "Cuenta Expired"), error(a))
        assertTrue(Store.manualPlaylists(a).isEmpty())
    }
}
