/*
 * Shows a detail screen for a movie or series, first from the intent extras and then from full
 * details fetched in the background. onCreate rebuilds an Item from the extras written by open,
 * wires the buttons and the two horizontal lists, and calls load. For a series, load fills seasons
 * before it binds the details and the season chips. Choosing a season swaps the episode list and
 * relabels the play button. Playing fills PlayerQueue with the current season's episodes, or with
 * the single movie, and then starts PlayerActivity.
 */
package com.calberen.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DetailActivity : BaseActivity() {

    private lateinit var playlist: Playlist
    private lateinit var item: Item
    /**
     * Each pair holds a season label and its episodes. Only load fills it, and only for a series,
     * so pressing Play on a series before loading finishes does nothing.
     */
    private var seasons: List<Pair<String, List<Item>>> = emptyList()
    /**
     * Index into seasons of the chip selected last. playEpisode reads it, so episode positions
     * always refer to this season.
     */
    private var seasonIndex = 0

    private val isSeries get() = item.kind == Mode.SERIES
    private val favKind get() = if (isSeries) "series" else "movies"

    private val seasonAdapter = ChipAdapter { selectSeason(it) }
    private val episodeAdapter = EpisodeAdapter { playEpisode(it) }

    companion object {
        /**
         * These extra keys must match the ones read in onCreate. kind is stored by its enum name
         * so that Mode.valueOf can restore it.
         */
        fun open(ctx: Context, item: Item) {
            ctx.startActivity(
                Intent(ctx, DetailActivity::class.java)
                    .putExtra("kind", item.kind.name)
                    .putExtra("id", item.id)
                    .putExtra("name", item.name)
                    .putExtra("icon", item.icon)
                    .putExtra("url", item.url)
                    .putExtra("cat", item.categoryId)
                    .putExtra("added", item.added)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)

        // Without a current playlist there is nothing to query and no uid to key favorites by, so
        // the activity closes before any view is wired.
        playlist = Store.current(this) ?: run { finish(); return }

        item = Item(
            id = intent.getStringExtra("id").orEmpty(),
            name = intent.getStringExtra("name").orEmpty(),
            icon = intent.getStringExtra("icon").orEmpty(),
            categoryId = intent.getStringExtra("cat").orEmpty(),
            url = intent.getStringExtra("url"),
            kind = try {
                // A missing extra becomes an empty string, which matches no constant. valueOf then
                // throws and the kind falls back to MOVIES.
                Mode.valueOf(intent.getStringExtra("kind").orEmpty())
            } catch (_: Throwable) {
                Mode.MOVIES
            },
            added = intent.getLongExtra("added", 0),
        )

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnPlay).setOnClickListener { play() }
        findViewById<TextView>(R.id.btnFav).setOnClickListener { toggleFav() }
        // Sets the star from stored favorites at once, without waiting for load.
        updateFav()

        // Título y poster de entrada (mientras carga)
        findViewById<TextView>(R.id.title).text = item.name
        // The icon from the intent fills the poster and backdrop while loading runs. bindDetails
        // replaces them only with non-blank URLs.
        loadUrl(findViewById(R.id.poster), item.icon)
        setBackdrop(item.icon)

        findViewById<RecyclerView>(R.id.seasons).run {
            keepFocusOnUpdates()
            layoutManager = LinearLayoutManager(this@DetailActivity, RecyclerView.HORIZONTAL, false)
            adapter = seasonAdapter
        }
        findViewById<RecyclerView>(R.id.episodes).run {
            keepFocusOnUpdates()
            layoutManager = LinearLayoutManager(this@DetailActivity, RecyclerView.HORIZONTAL, false)
            adapter = episodeAdapter
        }

        findViewById<View>(R.id.btnPlay).requestFocus()
        load()
    }

    private fun load() {
        val progress = findViewById<ProgressBar>(R.id.progress)
        progress.show(true)
        // lifecycleScope cancels this work when the activity is destroyed. The finally block hides
        // the progress bar on success and on failure alike.
        lifecycleScope.launch {
            try {
                val details: Details
                if (isSeries) {
                    val info = ContentRepo.seriesInfo(playlist, item)
                    details = info.first
                    // seasons must be assigned before bindSeasons reads it below.
                    seasons = info.second
                } else {
                    details = ContentRepo.vodInfo(playlist, item)
                }
                bindDetails(details)
                if (isSeries) bindSeasons()
            } catch (e: CancellationException) {
                throw e   // the screen closed: nothing to report
            } catch (e: Exception) {
                // On failure the intent's title and icon stay on screen. The toast shows the
                // exception message, or the exception class name when the message is null.
                toast(this@DetailActivity, getString(R.string.load_error, e.message ?: e.javaClass.simpleName))
            } finally {
                progress.show(false)
            }
        }
    }

    private fun bindDetails(d: Details) {
        findViewById<TextView>(R.id.title).text = d.title
        if (d.poster.isNotBlank()) loadUrl(findViewById(R.id.poster), d.poster)
        setBackdrop(d.backdrop.ifBlank { d.poster })

        // Only non-blank parts are joined. For example, year "2019", a blank genre and duration
        // "110 min" give "2019   ·   110 min".
        findViewById<TextView>(R.id.meta).text = listOf(d.year, d.genre, d.duration)
            .filter { it.isNotBlank() }
            .joinToString("   ·   ")

        // Valoración sobre 5 estrellas.
        val stars = findViewById<TextView>(R.id.rating)
        stars.show(d.rating5 > 0.0)
        // For example, rating5 3.6 rounds to 4 and gives four filled stars and one empty star,
        // then "3.6". coerceIn keeps both repeat counts between 0 and 5 even when the rating is
        // above 5.
        val filled = Math.round(d.rating5).toInt().coerceIn(0, 5)
        stars.text = "★".repeat(filled) + "☆".repeat(5 - filled) +
            "   " + String.format(Locale.US, "%.1f", d.rating5)

        // Fecha de incorporación
        val added = findViewById<TextView>(R.id.added)
        added.show(d.added > 0)
        if (d.added > 0) {
            // added is in seconds, so it is multiplied by 1000 for Date, which expects
            // milliseconds.
            val fmt = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                .format(Date(d.added * 1000))
            added.text = getString(R.string.added_on, fmt)
        }

        findViewById<TextView>(R.id.plot).text = d.plot

        val cast = findViewById<TextView>(R.id.cast)
        cast.show(d.cast.isNotBlank())
        // The text is set even when the view is hidden; it is shown only when cast is non-blank.
        cast.text = getString(R.string.cast_label, d.cast)

        val dir = findViewById<TextView>(R.id.director)
        dir.show(d.director.isNotBlank())
        dir.text = getString(R.string.director_label, d.director)
    }

    /**
     * El fondo se carga a resolución reducida (960x540, RGB_565).
     */
    private fun setBackdrop(url: String) {
        val iv = findViewById<ImageView>(R.id.backdrop)
        // A blank URL leaves the current backdrop in place. When a detail has neither backdrop nor
        // poster, the icon set in onCreate therefore stays.
        if (url.isBlank()) return
        Glide.with(iv)
            .load(url)
            .override(960, 540)
            .format(DecodeFormat.PREFER_RGB_565)
            .centerCrop()
            .into(iv)
    }

    private fun bindSeasons() {
        findViewById<View>(R.id.seriesBox).show(true)
        // The series box is shown even with no seasons. In that case the chip and episode lists
        // stay empty and only the toast reports it.
        if (seasons.isEmpty()) {
            toast(this, getString(R.string.no_episodes))
            return
        }
        seasonAdapter.labels = seasons.map { getString(R.string.season_label, it.first) }
        selectSeason(0)
    }

    private fun selectSeason(pos: Int) {
        seasonIndex = pos
        seasonAdapter.selected = pos
        // getOrNull turns an out-of-range position into an empty episode list instead of throwing.
        val eps = seasons.getOrNull(pos)?.second ?: emptyList()
        episodeAdapter.setItems(eps)
        findViewById<RecyclerView>(R.id.episodes).scrollToPosition(0)

        // El botón principal muestra el primer episodio de la temporada
        eps.firstOrNull()?.let { first ->
            findViewById<TextView>(R.id.btnPlay).text =
                getString(R.string.watch_episode, seasons[pos].first, first.number.toString())
        }
    }

    /** Al reproducir, cola = solo los episodios de esta temporada. */
    private fun playEpisode(pos: Int) {
        val eps = seasons.getOrNull(seasonIndex)?.second ?: return
        if (eps.isEmpty()) return
        // pos is clamped to the season's range. For example, pos 7 with 5 episodes starts at index
        // 4.
        PlayerQueue.set(eps, pos.coerceIn(0, eps.size - 1), false)
        startActivity(Intent(this, PlayerActivity::class.java))
    }

    private fun play() {
        if (isSeries) {
            // For a series, Play starts the first episode of whichever season is selected.
            playEpisode(0)
        } else {
            // A movie without a URL is not queued, and nothing happens.
            item.url ?: return
            PlayerQueue.set(listOf(item), 0, false)
            startActivity(Intent(this, PlayerActivity::class.java))
        }
    }

    private fun toggleFav() {
        // toggleFavorite returns true when the item is now a favorite; updateFav then reads the
        // stored list again to set the star.
        val added = Store.toggleFavorite(this, playlist.uid, item.id, favKind)
        toast(this, getString(if (added) R.string.fav_added else R.string.fav_removed))
        updateFav()
    }

    private fun updateFav() {
        val fav = item.id in Store.favorites(this, playlist.uid, favKind)
        findViewById<TextView>(R.id.btnFav).text = if (fav) "★" else "☆"
    }
}
