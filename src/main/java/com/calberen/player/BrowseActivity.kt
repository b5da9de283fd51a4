/*
 * Shows one playlist's live, movie or series content as a category list beside an item grid, with
 * the mode taken from the intent extra. onCreate wires both RecyclerViews and the search box, then
 * loads the catalog in a coroutine. After that, category clicks and search edits both go through
 * applyFilter, which rebuilds the shown list. open reads that same shown list, so a grid position
 * maps back to the filtered item. For movies and series, a favorites category is inserted at index
 * 1 and recounted in onResume.
 */
package com.calberen.player

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

/** Live/Movies/Series share this: category list + item grid. */
class BrowseActivity : BaseActivity() {

    companion object { const val EXTRA_MODE = "mode" }

    private lateinit var mode: Mode
    private lateinit var playlist: Playlist
    private lateinit var catAdapter: CategoryAdapter
    private lateinit var itemAdapter: ItemAdapter
    private var catalog: Catalog? = null
    private var shown: List<Item> = emptyList()
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse)
        // A missing extra falls back to LIVE, while an unrecognised string makes valueOf throw.
        mode = Mode.valueOf(intent.getStringExtra(EXTRA_MODE) ?: "LIVE")
        // With no current playlist the activity finishes and onCreate returns before any view is
        // wired.
        playlist = Store.current(this) ?: run { finish(); return }

        findViewById<TextView>(R.id.title).setText(
            when (mode) { Mode.LIVE -> R.string.live; Mode.MOVIES -> R.string.movies; Mode.SERIES -> R.string.series }
        )
        status = findViewById(R.id.status)
        val progress = findViewById<ProgressBar>(R.id.progress)

        catAdapter = CategoryAdapter { selectCategory(it) }
        itemAdapter = ItemAdapter(mode) { open(it) }

        findViewById<RecyclerView>(R.id.categories).apply {
            keepFocusOnUpdates()
            layoutManager = LinearLayoutManager(this@BrowseActivity)
            adapter = catAdapter
        }
        // Grid width in dp, minus 300dp for the category list.
        val metrics = resources.displayMetrics
        // For example, a 1920px-wide screen at density 2 gives 960 - 300 = 660dp.
        val gridDp = metrics.widthPixels / metrics.density - 300
        // Continuing the example, 660dp gives 3 columns for live (660/170) and 4 for the others
        // (660/135), always clamped to 2..8.
        val columns = (gridDp / (if (mode == Mode.LIVE) 170 else 135)).toInt().coerceIn(2, 8)
        findViewById<RecyclerView>(R.id.items).apply {
            keepFocusOnUpdates()
            layoutManager = GridLayoutManager(this@BrowseActivity, columns)
            adapter = itemAdapter
        }

        findViewById<EditText>(R.id.search).addTextChangedListener(object : TextWatcher {
            // Every text change refilters, but before the catalog loads applyFilter returns at
            // once.
            override fun afterTextChanged(s: Editable?) = applyFilter()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        progress.show(true)
        status.text = getString(R.string.loading)
        status.show(true)
        lifecycleScope.launch {
            try {
                val c = ContentRepo.load(playlist, mode)
                catalog = c
                // Labels come from categoriesFor, so the favorites entry and its count are
                // included before position 0 is selected.
                catAdapter.labels = categoriesFor(c).map { it.name }
                selectCategory(0)
                status.show(c.items.isEmpty())
                if (c.items.isEmpty()) status.text = getString(R.string.empty)
                // Give the category list focus once it is laid out.
                findViewById<RecyclerView>(R.id.categories).post {
                    (findViewById<RecyclerView>(R.id.categories).getChildAt(0))?.requestFocus()
                }
            } catch (e: Exception) {
                // Uses the exception's class name when it carries no message.
                status.text = getString(R.string.load_error, e.message ?: e.javaClass.simpleName)
                status.show(true)
            } finally {
                // Runs after both success and failure, so the spinner never stays visible.
                progress.show(false)
            }
        }
    }

    private fun selectCategory(pos: Int) {
        catAdapter.selected = pos
        applyFilter()
    }

    private fun applyFilter() {
        val c = catalog ?: return
        val query = findViewById<EditText>(R.id.search).text.toString().trim()
        // A non-empty query ignores the selected category and matches item names
        // case-insensitively across the whole catalog.
        val base =
            if (query.isNotEmpty()) c.items.filter { it.name.contains(query, true) }
            else {
                val category = categoriesFor(c).getOrNull(catAdapter.selected)
                when {
                    // An out-of-range selection or the "*" id shows every item.
                    category == null || category.id == "*" -> c.items
                    // Favorites are read for this playlist's uid and kind, and a hash set keeps
                    // the membership test fast.
                    category.id == "*fav" ->
                        Store.favorites(this, playlist.uid, favKind()).toHashSet().let { favs ->
                            c.items.filter { it.id in favs }
                        }
                    else -> c.items.filter { it.categoryId == category.id }
                }
            }
        // shown must be assigned before the adapter is updated so that click positions index this
        // exact list.
        shown = base
        itemAdapter.setItems(shown)
        findViewById<RecyclerView>(R.id.items).scrollToPosition(0)
    }

    private fun open(pos: Int) {
        // A stale position beyond the current list is ignored.
        val item = shown.getOrNull(pos) ?: return
        if (mode == Mode.LIVE) {
            // Live playback queues the whole filtered list, starting at the tapped channel.
            PlayerQueue.set(shown, pos, true)
            startActivity(Intent(this, PlayerActivity::class.java))
        } else {
            DetailActivity.open(this, item)
        }
    }

    private fun favKind(): String = if (mode == Mode.SERIES) "series" else "movies"

    override fun onResume() {
        super.onResume()
        // Keep the favorites count in the category labels fresh.
        if (catalog != null && mode != Mode.LIVE) {
            refreshCategoryLabels()
            // Index 1 is the favorites entry, so its grid is refiltered in case favorites changed
            // while away.
            if (catAdapter.selected == 1) applyFilter()
        }
    }

    private fun categoriesFor(c: Catalog): List<Category> {
        if (mode == Mode.LIVE) return c.categories  // favorites not offered for live
        // Counts only favorites that exist in this catalog, so 5 stored ids of which 3 match give
        // "(3)".
        val n = Store.favorites(this, playlist.uid, favKind()).toHashSet()
            .let { favs -> c.items.count { it.id in favs } }
        val cats = c.categories.toMutableList()
        cats.add(1, Category("*fav", "\u2b50 Favoritos ($n)"))
        return cats
    }

    private fun refreshCategoryLabels() {
        val c = catalog ?: return
        catAdapter.labels = categoriesFor(c).map { it.name }
    }
}
