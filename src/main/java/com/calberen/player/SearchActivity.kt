/*
 * Loads every item of the current playlist for live, movie and series in parallel, keeps them in
 * memory, and filters them by name as the user types. Each text change restarts a delayed filter
 * job. When loading finishes, the filter runs once on whatever text is already in the box. Results
 * are stored in `shown`, which both the grid and the tap handler read, so a tapped position maps
 * to the item it displays.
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
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Search across live, movie and series items: at least 2 typed characters
 *  filter by name, routing per item (live → queued playback,
 *  VOD → Detail). */
class SearchActivity : BaseActivity() {

    private lateinit var adapter: ItemAdapter
    private lateinit var status: TextView
    private var all: List<Item> = emptyList()
    private var shown: List<Item> = emptyList()
    private var filterJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        val playlist = Store.current(this) ?: return finish()

        status = findViewById(R.id.status)
        val progress = findViewById<ProgressBar>(R.id.progress)
        val search = findViewById<EditText>(R.id.search)

        adapter = ItemAdapter(Mode.MOVIES) { open(it) }
        val metrics = resources.displayMetrics
        val widthDp = metrics.widthPixels / metrics.density
        // Example: 392 dp wide gives (392 − 40) / 135 = 2.6, which truncates to 2 and is raised to
        // 3; 960 dp gives 6 columns.
        val columns = ((widthDp - 40) / 135).toInt().coerceIn(3, 9)
        findViewById<RecyclerView>(R.id.results).apply {
            layoutManager = GridLayoutManager(this@SearchActivity, columns)
            adapter = this@SearchActivity.adapter
        }

        // 300 ms debounce on the filtering.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Cancelling the pending job means only the last edit within 300 ms reaches
                // applyFilter.
                filterJob?.cancel()
                filterJob = lifecycleScope.launch {
                    delay(300)
                    applyFilter(s?.toString().orEmpty())
                }
            }
        })
        search.requestFocus()

        progress.show(true)
        status.text = getString(R.string.loading)
        status.show(true)
        lifecycleScope.launch {
            // coroutineScope waits for all three loads; a failing kind becomes an empty list
            // instead of discarding the others.
            all = coroutineScope {
                listOf(Mode.LIVE, Mode.MOVIES, Mode.SERIES)
                    .map { mode -> async { runCatching { ContentRepo.load(playlist, mode).items }.getOrDefault(emptyList()) } }
                    .awaitAll().flatten()
            }
            progress.show(false)
            // Text typed during loading was filtered against an empty list, so the current text is
            // filtered again now.
            applyFilter(search.text.toString())
        }
    }

    private fun applyFilter(q: String) {
        val query = q.trim()
        // The length check runs after trimming, so " a " still counts as too short.
        if (query.length < 2) {
            shown = emptyList()
            adapter.setItems(shown)
            status.text = getString(R.string.search_min)
            status.show(true)
            return
        }
        shown = all.asSequence()
            .filter { it.name.contains(query, ignoreCase = true) }
            .take(300)
            .toList()
        adapter.setItems(shown)
        status.text = getString(R.string.no_results)
        status.show(shown.isEmpty())
    }

    private fun open(pos: Int) {
        // getOrNull ignores a position that no longer exists in `shown`.
        val item = shown.getOrNull(pos) ?: return
        if (item.kind == Mode.LIVE) {
            // Feed the shown live results to the player queue so channel
            // switching works within the search.
            val live = shown.filter { it.kind == Mode.LIVE }
            // The start index is the item's position among live results only: for [movie, liveA,
            // liveB], tapping liveB gives 1.
            PlayerQueue.set(live, live.indexOf(item).coerceAtLeast(0), true)
            startActivity(Intent(this, PlayerActivity::class.java))
        } else {
            DetailActivity.open(this, item)
        }
    }
}
