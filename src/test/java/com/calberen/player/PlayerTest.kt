/*
 * Sets PlayerQueue by hand and starts PlayerActivity to check channel switching, the handing of a
 * VOD queue to the player, and error handling. item builds a queue entry whose URL is a path under
 * T.XTREAM and whose number is its id. key sends a key straight to onKeyDown. untilWithClock
 * advances the main looper 500 ms before each check so that retry delays run.
 */
package com.calberen.player

import android.view.KeyEvent
import android.view.View
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 10: the player, with queues of the Xtream stand-in's streams. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Before fun reset() { T.reset(); T.loginDemo() }

    private fun item(id: String, kind: Mode = Mode.LIVE, path: String = "live/demo/demo123/$id.ts") =
        Item(id, "Canal $id", "", "1", "${T.XTREAM}/$path", kind, number = id.toInt())

    private fun key(a: PlayerActivity, code: Int) = a.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test fun liveChannelsSwitchThroughTheQueueWrappingAtBothEnds() {
        PlayerQueue.set(listOf(item("101"), item("102"), item("103")), 2, true)
        val a = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        // The overlay title is the channel number, two spaces, then the name.
        assertEquals("103  Canal 103", T.text(a, R.id.channelTitle))
        // Up from the last of three channels wraps to index 0.
        key(a, KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(0, PlayerQueue.index)
        assertEquals("101  Canal 101", T.text(a, R.id.channelTitle))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.overlay).visibility)
        // Channel down from index 0 wraps to the last channel, index 2.
        key(a, KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals(2, PlayerQueue.index)
        // Recents put the newest first, and 103 was reached last, after 101.
        assertEquals(listOf("103", "101"), Store.recent(a, "manual-demo").take(2))
        T.until { T.played().contains("/live/demo/demo123/101.ts") }
    }

    @Test fun vodQueueIsHandedWholeToThePlayer() {
        PlayerQueue.set(listOf(item("301101", Mode.SERIES, "series/demo/demo123/301101.mp4"),
            item("301102", Mode.SERIES, "series/demo/demo123/301102.mp4")), 1, false)
        val a = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        val p = a.findViewById<PlayerView>(R.id.playerView).player!!
        // The player receives both episodes and starts at queue index 1.
        assertEquals(2 to 1, p.mediaItemCount to p.currentMediaItemIndex)
        // Up is not consumed in VOD mode.
        assertEquals(false, key(a, KeyEvent.KEYCODE_DPAD_UP))
        T.until { T.played().contains("/series/demo/demo123/301102.mp4") }
    }

    /** The player's load retries wait on the looper clock: let it run while waiting. */
    private fun untilWithClock(cond: () -> Boolean) = T.until {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500)); cond()
    }

    @Test fun playbackErrorsReconnectLiveAndReportVod() {
        PlayerQueue.set(listOf(item("999", path = "live/demo/mala/999.ts")), 0, true)
        val live = Robolectric.buildActivity(PlayerActivity::class.java).setup().get()
        // A live stream that fails shows the reconnecting text in the title.
        untilWithClock { T.text(live, R.id.channelTitle) == live.getString(R.string.reconnecting) }

        PlayerQueue.set(listOf(item("998", Mode.MOVIES, "movie/demo/mala/998.mp4")), 0, false)
        Robolectric.buildActivity(PlayerActivity::class.java).setup()
        // A failed movie is reported with a toast that starts with play_error.
        untilWithClock { ShadowToast.getTextOfLatestToast()?.startsWith(T.ctx.getString(R.string.play_error)) == true }
    }
}
