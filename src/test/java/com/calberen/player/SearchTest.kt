/*
 * Searches the panel's second list, "Panel M3U", which reset selects. type sets the query,
 * advances the main looper 400 ms so the search runs, and returns the result count. The test
 * covers the two-character minimum, the no-results message, matching across kinds and regardless
 * of case, and queuing live results when one is chosen.
 */
package com.calberen.player

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 8: search, here over the panel's M3U list of the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Before fun reset() {
        T.reset()
        T.savePanel(T.fullPanel())
        Store.select(T.ctx, Store.allPlaylists(T.ctx)[1])   // "Panel M3U"
    }

    private fun type(a: SearchActivity, q: String): Int {
        a.findViewById<EditText>(R.id.search).setText(q)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        return a.findViewById<RecyclerView>(R.id.results).adapter!!.itemCount
    }

    @Test fun searchNeedsTwoCharactersMatchesAllKindsAndQueuesLiveResults() {
        val a = T.start(SearchActivity::class.java)
        T.until { T.text(a, R.id.status) == a.getString(R.string.search_min) }
        // Spaces are trimmed, so " d " counts as one character and shows search_min.
        assertEquals(0, type(a, " d "))
        assertEquals(a.getString(R.string.search_min), T.text(a, R.id.status))
        assertEquals(0, type(a, "zzz"))
        assertEquals(a.getString(R.string.no_results), T.text(a, R.id.status))
        // Matching ignores case, so "CASA" finds the lowercase titles.
        assertEquals(6, type(a, "CASA"))              // Casablanca and the five episodes of La Casa
        assertEquals(2, type(a, "deportes"))
        T.row(a, R.id.results, 1).performClick()
        assertEquals(PlayerActivity::class.java.name, T.startedClass(a))
        // Choosing the second live result queues both matches, with index 1 current.
        assertEquals(listOf("Deportes Uno", "Deportes Dos") to 1, PlayerQueue.items.map { it.name } to PlayerQueue.index)
    }
}
