/*
 * Full-screen playback of PlayerQueue with a media3 ExoPlayer. A live queue plays one channel at
 * a time: D-pad up/down and the channel keys move through the queue (wrapping at both ends),
 * showing the channel in the overlay and adding it to the recents; a playback error shows
 * "reconnecting" and tries again. A VOD queue is handed to the player whole, so the next episode
 * follows; an error there is reported. The player is released when the screen closes.
 */
package com.calberen.player

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PlayerActivity : BaseActivity() {

    private var player: ExoPlayer? = null
    private var overlayJob: Job? = null
    private var retryJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        if (PlayerQueue.current() == null) { finish(); return }

        val p = ExoPlayer.Builder(this).build()
        player = p
        findViewById<PlayerView>(R.id.playerView).apply { player = p; useController = !PlayerQueue.live }
        p.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) = onError(error)
        })
        if (PlayerQueue.live) {
            playChannel()
        } else {
            p.setMediaItems(PlayerQueue.items.map { MediaItem.fromUri(it.url.orEmpty()) }, PlayerQueue.index, 0)
            p.prepare()
            p.playWhenReady = true
        }
    }

    private fun playChannel() {
        val item = PlayerQueue.current() ?: return
        retryJob?.cancel()
        player?.apply {
            setMediaItem(MediaItem.fromUri(item.url.orEmpty()))
            prepare()
            playWhenReady = true
        }
        Store.current(this)?.let { Store.addRecent(this, it.uid, item.id) }
        val num = if (item.number > 0) item.number else PlayerQueue.index + 1
        showOverlay("$num  ${item.name}")
    }

    /** Moves through the live queue by step, wrapping from the last channel to the first. */
    private fun switchChannel(step: Int) {
        val n = PlayerQueue.items.size
        if (n == 0) return
        PlayerQueue.index = ((PlayerQueue.index + step) % n + n) % n
        playChannel()
    }

    private fun showOverlay(text: String) {
        findViewById<TextView>(R.id.channelTitle).text = text
        val overlay = findViewById<View>(R.id.overlay)
        overlay.show(true)
        overlayJob?.cancel()
        overlayJob = lifecycleScope.launch { delay(3000); overlay.show(false) }
    }

    private fun onError(error: PlaybackException) {
        if (PlayerQueue.live) {
            showOverlay(getString(R.string.reconnecting))
            retryJob?.cancel()
            retryJob = lifecycleScope.launch {
                delay(3000)
                player?.prepare()
            }
        } else {
            toast(this, getString(R.string.play_error) + " (" + error.errorCodeName + ")")
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (PlayerQueue.live) when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> { switchChannel(1); return true }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> { switchChannel(-1); return true }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onStop() {
        super.onStop()
        player?.pause()
    }

    override fun onStart() {
        super.onStart()
        player?.play()
    }

    override fun onDestroy() {
        super.onDestroy()
        retryJob?.cancel()
        player?.release()
        player = null
    }
}
