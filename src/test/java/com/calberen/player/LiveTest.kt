/*
 * Runs LiveActivity after T.loginDemo and checks the EPG panel, previewing and fullscreen
 * playback, favourites and recents, and the load error. live starts the screen and waits until
 * channels are listed or the title shows an error, so the failure test can use it too. channels
 * and labels read the two adapters.
 */
package com.calberen.player

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: live TV against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveTest {
    @Before fun reset() { T.reset(); T.loginDemo() }

    private fun live(): LiveActivity {
        val a = T.start(LiveActivity::class.java)
        T.until { channels(a).items.isNotEmpty() || T.text(a, R.id.channelTitle).startsWith("Error") }
        return a
    }
    private fun channels(a: LiveActivity) = a.findViewById<RecyclerView>(R.id.channels).adapter as ChannelAdapter
    private fun labels(a: LiveActivity) = (a.findViewById<RecyclerView>(R.id.categories).adapter as CategoryAdapter).labels

    @Test fun focusShowsEpgAndChoosingPreviewsThenOpensFullscreen() {
        val a = live()
        assertEquals(listOf("Todos (4)", a.getString(R.string.favorites), a.getString(R.string.recent), "Noticias", "Deportes"), labels(a))
        T.row(a, R.id.channels, 0).requestFocus()
        assertEquals("Noticias 24", T.text(a, R.id.channelTitle))
        T.until { T.text(a, R.id.epgList).isNotEmpty() }
        val epg = T.text(a, R.id.epgList).lines()
        // The current programme comes first with the now label in front, and the two later lines
        // do not have it.
        assertTrue(epg[0].startsWith(a.getString(R.string.now)) && epg[0].endsWith("Noticiero matutino"))
        assertEquals(3, epg.size)
        assertTrue(!epg[1].startsWith(a.getString(R.string.now)))

        // A first click previews the channel on the screen and records it as recent.
        T.row(a, R.id.channels, 0).performClick()
        assertEquals("101", channels(a).playingId)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.previewLogo).visibility)
        assertEquals(listOf("101"), Store.recent(a, "manual-demo"))
        T.until { T.played().contains("/live/demo/demo123/101.ts") }
        // Clicking the channel already being previewed opens the player, with every listed channel
        // queued and the clicked one as the current index.
        T.row(a, R.id.channels, 0).performClick()
        assertEquals(PlayerActivity::class.java.name, T.startedClass(a))
        assertEquals(4 to 0, PlayerQueue.items.size to PlayerQueue.index)

        T.row(a, R.id.channels, 1).requestFocus()
        // The second channel has no guide, so the no_epg text appears.
        T.until { T.text(a, R.id.epgList) == a.getString(R.string.no_epg) }
    }

    @Test fun menuKeyTogglesFavouriteAndTheCategoriesFollow() {
        val a = live()
        T.row(a, R.id.channels, 2).requestFocus()
        a.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        T.choose(T.dialog()!!, a.getString(R.string.add_fav))
        assertEquals(setOf("103"), channels(a).favs)
        // Category row 1 is favourites, and it now lists only channel 103.
        T.row(a, R.id.categories, 1).performClick()
        assertEquals(listOf("103"), channels(a).items.map { it.id })
        // Clicking 103 in the favourites list previews it, so row 2, the recents, shows it too.
        T.row(a, R.id.channels, 0).performClick()
        T.row(a, R.id.categories, 2).performClick()   // recents
        assertEquals(listOf("103"), channels(a).items.map { it.id })
    }

    @Test fun loadFailureIsShown() {
        // A loopback URL on port 1 is used as the playlist, and the load fails with a title
        // starting "Error al cargar".
        T.loginDemo(T.demo("manual-off").copy(url = "http://127.0.0.1:1"))
        assertTrue(T.text(live(), R.id.channelTitle).startsWith("Error al cargar"))
    }
}
