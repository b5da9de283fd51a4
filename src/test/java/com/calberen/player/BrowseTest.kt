/*
 * Robolectric tests of BrowseActivity over a logged-in account's catalog. They cover category
 * labels with counts, filtering by category and by search, favourites counted again after pause
 * and resume, live channels queued for PlayerActivity, and a failed load reported in the status.
 */
package com.calberen.player

import android.content.Intent
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 6: browse, against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @Before fun reset() { T.reset(); T.loginDemo() }

    private fun browse(mode: Mode): BrowseActivity {
        val a = T.start(BrowseActivity::class.java, Intent(T.ctx, BrowseActivity::class.java).putExtra(BrowseActivity.EXTRA_MODE, mode.name))
        T.until { labels(a).isNotEmpty() || T.text(a, R.id.status).startsWith("Error") }
        return a
    }
    private fun labels(a: BrowseActivity) =
        (a.findViewById<RecyclerView>(R.id.categories).adapter as CategoryAdapter).labels
    private fun gridCount(a: BrowseActivity) = a.findViewById<RecyclerView>(R.id.items).adapter!!.itemCount

    @Test fun moviesByCategoryFilterAndDetail() {
        val a = browse(Mode.MOVIES)
        // Movies show a count on the all entry and on favourites, then the catalog's own
        // categories; row 3 is the last of these and holds one movie.
        assertEquals(listOf("Todos (4)", "⭐ Favoritos (0)", "Estrenos 2024", "Clásicos"), labels(a))
        assertEquals(4, gridCount(a))
        T.row(a, R.id.categories, 3).performClick()
        assertEquals(1, gridCount(a))
        a.findViewById<EditText>(R.id.search).setText("carr")   // the whole catalog, whatever the category
        assertEquals(1, gridCount(a))
        T.row(a, R.id.items, 0).performClick()
        assertEquals("202", shadowOf(a).nextStartedActivity.getStringExtra("id"))
    }

    @Test fun favouritesAreCountedAndFilteredAgainOnReturn() {
        val c = org.robolectric.Robolectric.buildActivity(BrowseActivity::class.java,
            Intent(T.ctx, BrowseActivity::class.java).putExtra("mode", "SERIES")).setup()
        val a = c.get()
        T.until { labels(a).isNotEmpty() }
        // Only 302 is in the series catalog, so the favourites count checked below is 1: stored
        // ids missing from the catalog are not counted.
        Store.toggleFavorite(a, "manual-demo", "302", "series")
        Store.toggleFavorite(a, "manual-demo", "999", "series")   // not in this catalog
        // The count is read again only after this pause and resume of the activity.
        c.pause().resume()
        assertEquals("⭐ Favoritos (1)", labels(a)[1])
        T.row(a, R.id.categories, 1).performClick()
        assertEquals(1, gridCount(a))
    }

    @Test fun liveGridQueuesTheShownChannels() {
        val a = browse(Mode.LIVE)
        // Live labels have no favourites entry; row 2 is the last category, and its second channel
        // is tapped.
        assertEquals(listOf("Todos (4)", "Noticias", "Deportes"), labels(a))
        T.row(a, R.id.categories, 2).performClick()
        T.row(a, R.id.items, 1).performClick()
        assertEquals(PlayerActivity::class.java.name, T.startedClass(a))
        // The queue holds just that category's channels, 103 and 104, starting at the tapped one.
        assertEquals(listOf("103", "104") to 1, PlayerQueue.items.map { it.id } to PlayerQueue.index)
        assertTrue(PlayerQueue.live)
    }

    @Test fun loadFailureIsShown() {
        // A URL on port 1 of the local machine is expected to fail to load, and the status then
        // starts with the load-error text.
        T.loginDemo(T.demo("manual-off").copy(url = "http://127.0.0.1:1"))
        assertTrue(T.text(browse(Mode.MOVIES), R.id.status).startsWith("Error al cargar"))
    }
}
