/*
 * Checks how Store keeps manually added lists, favourites and recents in the app's preferences.
 * Each test calls Store directly and starts from the empty state T.reset leaves.
 */
package com.calberen.player

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 13: lists, favourites and recents as Store keeps them. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val ctx get() = T.ctx
    @Before fun reset() = T.reset()

    /**
     * manual-2 has the same url and username as manual-1, so it replaces it. manual-4 shares dnsId
     * 4 with manual-3 and replaces it despite its other url. manual-5 differs by username and
     * stays.
     */
    @Test fun addManualReplacesTheSameAccountOnTheSameServerOrDns() {
        Store.addManual(ctx, T.demo("manual-1"))
        Store.addManual(ctx, T.demo("manual-2"))
        Store.addManual(ctx, T.demo("manual-3").copy(url = "http://otro", dnsId = 4))
        Store.addManual(ctx, T.demo("manual-4").copy(url = "http://nuevo", dnsId = 4))
        Store.addManual(ctx, T.demo("manual-5").copy(username = "otro"))
        assertEquals(listOf("manual-2", "manual-4", "manual-5"), Store.manualPlaylists(ctx).map { it.uid })
    }

    /**
     * Panel lists come first, then the manual one, which takes the panel's server address instead
     * of its own url. A panel that disallows manual login hides it.
     */
    @Test fun manualListsFollowTheirDnsAndHideWhenNotAllowed() {
        Store.addManual(ctx, T.demo().copy(url = "http://viejo", dnsId = 3))
        T.savePanel(T.fullPanel())
        assertEquals(listOf("panel-1", "panel-2", "manual-demo"), Store.allPlaylists(ctx).map { it.uid })
        assertEquals(T.XTREAM, Store.allPlaylists(ctx).last().url)
        Store.select(ctx, Store.allPlaylists(ctx).last())
        assertEquals("manual-demo", Store.current(ctx)?.uid)
        T.savePanel("""{"settings":{"allow_manual_login":false}}""")
        assertEquals(emptyList<Playlist>(), Store.allPlaylists(ctx))
    }

    /**
     * Toggling returns true on add and false on removal. Favourites are kept apart by list uid and
     * by kind, and the default kind is separate from movies.
     */
    @Test fun favouritesAndRecentsArePerListAndKind() {
        assertEquals(true, Store.toggleFavorite(ctx, "a", "1", "movies"))
        Store.toggleFavorite(ctx, "a", "2")
        assertEquals(listOf("1"), Store.favorites(ctx, "a", "movies"))
        assertEquals(listOf("2"), Store.favorites(ctx, "a"))
        assertEquals(emptyList<String>(), Store.favorites(ctx, "b", "movies"))
        assertEquals(false, Store.toggleFavorite(ctx, "a", "1", "movies"))
        (1..32).forEach { Store.addRecent(ctx, "a", "$it") }
        // Re-adding 5 moves it to the front without a duplicate. Of 33 adds, only the newest 30
        // distinct ids remain.
        Store.addRecent(ctx, "a", "5")
        assertEquals(listOf("5", "32", "31"), Store.recent(ctx, "a").take(3))
        assertEquals(30, Store.recent(ctx, "a").size)
    }
}
