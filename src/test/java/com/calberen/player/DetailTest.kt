/*
 * Opens DetailActivity for a movie and for a series from the catalog of T.demo() and drives it
 * with clicks. open loads the catalog with ContentRepo and picks the item by id. It then hands the
 * item to DetailActivity.open with an unstarted activity as the context, and waits for the
 * progress view to be GONE before any check. The movie test covers metadata, rating stars,
 * favourites and playback, and the series test covers season chips, episode lists and the queue
 * handed to the player.
 */
package com.calberen.player

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 9: detail of a movie and of a series, from the Xtream stand-in's catalog. */
@RunWith(RobolectricTestRunner::class)
class DetailTest {
    @Before fun reset() { T.reset(); T.loginDemo() }

    private fun open(mode: Mode, id: String): DetailActivity {
        val a = Robolectric.buildActivity(DetailActivity::class.java).get()
        // runBlocking keeps the load on the test thread, so the item exists before the screen
        // opens.
        val item = kotlinx.coroutines.runBlocking { ContentRepo.load(T.demo(), mode) }.items.first { it.id == id }
        DetailActivity.open(a, item)
        val d = T.follow(a) as DetailActivity
        T.until { d.findViewById<View>(R.id.progress).visibility == View.GONE }
        return d
    }

    @Test fun movieShowsItsInfoPlaysAndTogglesFavourite() {
        val d = open(Mode.MOVIES, "201")
        assertEquals("2024   ·   Aventura   ·   1h 30m", T.text(d, R.id.meta))
        // A rating of 3.9 out of 5 shows four filled stars.
        assertEquals("★★★★☆   3.9", T.text(d, R.id.rating))
        assertEquals(d.getString(R.string.director_label, "Marta Díaz"), T.text(d, R.id.director))
        assertEquals("Un viaje que cambia todo.", T.text(d, R.id.plot))
        d.findViewById<View>(R.id.btnFav).performClick()
        assertEquals(d.getString(R.string.fav_added), ShadowToast.getTextOfLatestToast())
        assertEquals("★", T.text(d, R.id.btnFav))
        // The favourite is stored under the playlist uid "manual-demo" and the "movies" kind.
        assertEquals(listOf("201"), Store.favorites(d, "manual-demo", "movies"))
        d.findViewById<View>(R.id.btnPlay).performClick()
        assertEquals(PlayerActivity::class.java.name, T.startedClass(d))
        assertEquals("${T.XTREAM}/movie/demo/demo123/201.mp4", PlayerQueue.current()?.url)
        // A movie is queued as playback that is not live.
        assertFalse(PlayerQueue.live)
    }

    @Test fun seriesSeasonsSwapEpisodesAndQueueTheSeason() {
        val d = open(Mode.SERIES, "301")
        assertEquals(View.VISIBLE, d.findViewById<View>(R.id.seriesBox).visibility)
        assertEquals(listOf("Temporada 1", "Temporada 2"), (d.findViewById<RecyclerView>(R.id.seasons).adapter as ChipAdapter).labels)
        assertEquals(3, d.findViewById<RecyclerView>(R.id.episodes).adapter!!.itemCount)
        // Season 1 has three episodes, and the button offers season 1, episode 1.
        assertEquals(d.getString(R.string.watch_episode, "1", "1"), T.text(d, R.id.btnPlay))
        // Choosing the second chip swaps in season 2's two episodes and moves the button to that
        // season's first episode.
        T.row(d, R.id.seasons, 1).performClick()
        assertEquals(2, d.findViewById<RecyclerView>(R.id.episodes).adapter!!.itemCount)
        assertEquals(d.getString(R.string.watch_episode, "2", "1"), T.text(d, R.id.btnPlay))
        T.row(d, R.id.episodes, 1).performClick()
        assertEquals(PlayerActivity::class.java.name, shadowOf(d).nextStartedActivity.component!!.className)
        // The whole season is queued, starting at the clicked second episode (index 1).
        assertEquals(listOf("301201", "301202") to 1, PlayerQueue.items.map { it.id } to PlayerQueue.index)
    }
}
