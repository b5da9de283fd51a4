/*
 * Live TV: categories (the catalog's, then this list's favourites and recent channels) beside the
 * channel list. Focusing a channel shows its name and short EPG; choosing it previews it in the
 * small player and adds it to the recents; choosing the previewing channel again, or the
 * fullscreen button, opens PlayerActivity with the shown channels queued. The menu key offers to
 * add or remove the focused channel from the favourites.
 */
package com.calberen.player

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * State flows one way: onCreate loads the catalog, selectCategory fills shown from it, and the
 * channel adapter reports positions that are looked up in shown. The ExoPlayer is built on the
 * first preview and reused until onDestroy releases it.
 */
class LiveActivity : BaseActivity() {

    /**
     * Set from Store.current in onCreate; when there is none the screen finishes before any other
     * member reads it.
     */
    private lateinit var playlist: Playlist
    private lateinit var catAdapter: CategoryAdapter
    private lateinit var channelAdapter: ChannelAdapter
    /**
     * Null until ContentRepo.load succeeds; selectCategory and the onResume refresh do nothing
     * while it is null.
     */
    private var catalog: Catalog? = null
    /**
     * The catalog's categories with the favourites and recents entries inserted at positions 1 and
     * 2; its positions match the category adapter's labels and catAdapter.selected.
     */
    private var categories: List<Category> = emptyList()
    /**
     * The channels now listed; adapter positions index this list, and openFullscreen queues it
     * whole.
     */
    private var shown: List<Item> = emptyList()
    /**
     * Last channel given focus; the menu key acts on it, and openFullscreen falls back to it when
     * nothing is previewing.
     */
    private var focused: Item? = null
    private var player: ExoPlayer? = null
    /**
     * Pending EPG fetch; each new focus cancels the previous one before starting its own.
     */
    private var epgJob: Job? = null
    private val fmtTime = SimpleDateFormat("HH:mm", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        playlist = Store.current(this) ?: run { finish(); return }

        catAdapter = CategoryAdapter { selectCategory(it) }
        channelAdapter = ChannelAdapter(onFocus = { focusChannel(it) }, onClick = { chooseChannel(it) })
        findViewById<RecyclerView>(R.id.categories).apply {
            // Favourite refreshes rebind rows in place, so D-pad focus stays on its row.
            keepFocusOnUpdates()
            layoutManager = LinearLayoutManager(this@LiveActivity)
            adapter = catAdapter
        }
        findViewById<RecyclerView>(R.id.channels).apply {
            keepFocusOnUpdates()
            layoutManager = LinearLayoutManager(this@LiveActivity)
            adapter = channelAdapter
        }
        findViewById<View>(R.id.btnFull).setOnClickListener { openFullscreen() }
        findViewById<TextView>(R.id.previewHint).setText(R.string.select_channel)
        channelAdapter.favs = favs()

        val title = findViewById<TextView>(R.id.channelTitle)
        title.text = getString(R.string.loading)
        // Runs on the main thread through lifecycleScope, so the views are set directly once the
        // load returns.
        lifecycleScope.launch {
            try {
                val c = ContentRepo.load(playlist, Mode.LIVE)
                catalog = c
                title.text = if (c.items.isEmpty()) getString(R.string.empty) else ""
                // Example: catalog categories [A, B, C] become [A, favourites, recents, B, C];
                // with no catalog categories only the two lists remain, and position 0 is then the
                // favourites.
                categories = c.categories.take(1) +
                    listOf(Category("*fav", getString(R.string.favorites)), Category("*recent", getString(R.string.recent))) +
                    c.categories.drop(1)
                catAdapter.labels = categories.map { it.name }
                selectCategory(0)
            } catch (e: Exception) {
                title.text = getString(R.string.load_error, e.message ?: e.javaClass.simpleName)
            }
        }
    }

    private fun favs() = Store.favorites(this, playlist.uid).toSet()

    /** Favourite marks follow the stored favourites; a favourites or recents list is rebuilt. */
    private fun refreshFavsAndRecents() {
        channelAdapter.favs = favs()
        val id = categories.getOrNull(catAdapter.selected)?.id
        if (id == "*fav" || id == "*recent") selectCategory(catAdapter.selected)
    }

    /**
     * Favourites and recents keep their stored order and drop stored ids the catalog no longer
     * has; an id of "*" or an out-of-range position lists every channel.
     */
    private fun selectCategory(pos: Int) {
        val c = catalog ?: return
        catAdapter.selected = pos
        val byId = c.items.associateBy { it.id }
        shown = when (val id = categories.getOrNull(pos)?.id) {
            null, "*" -> c.items
            "*fav" -> Store.favorites(this, playlist.uid).mapNotNull { byId[it] }
            "*recent" -> Store.recent(this, playlist.uid).mapNotNull { byId[it] }
            else -> c.items.filter { it.categoryId == id }
        }
        channelAdapter.items = shown
    }

    /**
     * Positions outside shown are ignored; otherwise the title shows the channel and its EPG is
     * fetched afresh.
     */
    private fun focusChannel(pos: Int) {
        val item = shown.getOrNull(pos) ?: return
        focused = item
        findViewById<TextView>(R.id.channelTitle).text = item.name
        val epg = findViewById<TextView>(R.id.epgList)
        epg.text = ""
        epgJob?.cancel()
        epgJob = lifecycleScope.launch {
            val list = ContentRepo.shortEpg(playlist, item.id)
            val now = System.currentTimeMillis()
            // Each line is start - end and the title, prefixed with the now label once the entry
            // has started: an entry from 20:00 to 21:00 read at 20:30 gets the prefix. Any entry
            // that has started gets it, including ones that have already ended.
            epg.text = if (list.isEmpty()) getString(R.string.no_epg) else list.joinToString("\n") {
                val time = fmtTime.format(Date(it.start)) + " - " + fmtTime.format(Date(it.end))
                (if (it.start <= now) getString(R.string.now) + "  " else "") + "$time  ${it.title}"
            }
        }
    }

    /**
     * focusChannel runs first so the title, EPG and focused match the chosen channel even when it
     * was chosen without focus moving.
     */
    private fun chooseChannel(pos: Int) {
        val item = shown.getOrNull(pos) ?: return
        focusChannel(pos)
        // Choosing the channel that is already previewing opens it full screen instead of
        // restarting the preview.
        if (item.id == channelAdapter.playingId) return openFullscreen()
        channelAdapter.playingId = item.id
        Store.addRecent(this, playlist.uid, item.id)
        preview(item)
    }

    /**
     * The logo and spinner cover the preview until the player reports STATE_READY; on an error the
     * spinner goes and the hint shows the play error.
     */
    private fun preview(item: Item) {
        val logo = findViewById<ImageView>(R.id.previewLogo)
        val loading = findViewById<ProgressBar>(R.id.previewLoading)
        loadUrl(logo, item.icon, R.drawable.transparent)
        logo.show(true)
        loading.show(true)
        findViewById<TextView>(R.id.previewHint).setText(R.string.ok_fullscreen)
        // Built once, with its listener added once, so later previews only swap the media item.
        val p = player ?: ExoPlayer.Builder(this).build().also { p ->
            player = p
            findViewById<PlayerView>(R.id.preview).player = p
            p.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_READY) { logo.show(false); loading.show(false) }
                }
                override fun onPlayerError(error: PlaybackException) {
                    loading.show(false)
                    findViewById<TextView>(R.id.previewHint).setText(R.string.play_error)
                }
            })
        }
        p.setMediaItem(MediaItem.fromUri(item.url.orEmpty()))
        p.prepare()
        p.playWhenReady = true
    }

    private fun openFullscreen() {
        // The previewing channel wins over the focused one; when the id is not in shown, as after
        // switching category, nothing opens.
        val id = channelAdapter.playingId ?: focused?.id ?: return
        val pos = shown.indexOfFirst { it.id == id }
        if (pos < 0) return
        // The preview stops and playingId clears, so the full-screen player is the only one
        // playing, and the next choice here previews again.
        player?.stop()
        channelAdapter.playingId = null
        // The whole shown list goes in as a live queue, starting at the chosen channel.
        PlayerQueue.set(shown, pos, true)
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val item = focused
        if (keyCode == KeyEvent.KEYCODE_MENU && item != null) {
            val isFav = item.id in channelAdapter.favs
            AlertDialog.Builder(this)
                .setTitle(item.name)
                .setItems(arrayOf(getString(if (isFav) R.string.remove_fav else R.string.add_fav))) { _, _ ->
                    val added = Store.toggleFavorite(this, playlist.uid, item.id)
                    // toggleFavorite reports whether the channel is now a favourite, and that
                    // picks the message.
                    toast(this, getString(if (added) R.string.fav_added else R.string.fav_removed))
                    refreshFavsAndRecents()
                }.show()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // recents and favourites may have changed in the player
        if (catalog != null) refreshFavsAndRecents()
    }

    /**
     * Clearing playingId means the first choice after coming back previews again instead of
     * opening full screen.
     */
    override fun onStop() {
        super.onStop()
        player?.stop()
        channelAdapter.playingId = null
    }

    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        player = null
    }
}
