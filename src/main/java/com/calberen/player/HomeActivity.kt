/*
 * Drives the home screen. onResume sends the user to activation when no playlist is selected;
 * otherwise bind fills the header, expiry, scrolling message, rotating banners, ticker and
 * featured row from Store.panel and the current playlist. Each repeating task is a lifecycleScope
 * coroutine kept in a Job field, and every starter cancels the previous job first so only one copy
 * runs. onPause stops the banner, auto-scroll, clock and message loops. The featured row first
 * shows the disk cache and is repainted only when a background fetch returns different item ids,
 * while focus or auto-scroll on the row feeds setBackdrop, which crossfades two stacked ImageViews
 * once Glide has loaded an image.
 */
package com.calberen.player

import android.animation.ObjectAnimator
import android.graphics.drawable.Drawable
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Menú principal del portal: botones LIVE / MOVIES / SERIES y opciones. */
class HomeActivity : BaseActivity() {

    /**
     * Locale shared by the clock formatters, so day names and title-casing follow Spanish
     * (Mexico).
     */
    private val es = Locale("es", "MX")
    /**
     * Turns the account expiry timestamp into a day-month-year label; bind then strips any periods
     * the abbreviated month name carries.
     */
    private val fmtExpiry by lazy { SimpleDateFormat("dd-MMM-yyyy", es) }
    private val fmtTime = SimpleDateFormat("HH:mm", es)
    private val fmtDay = SimpleDateFormat("EEE", es)
    private val fmtDate = SimpleDateFormat("dd/MM/yyyy", es)

    /**
     * Each Job field holds the single running loop of its kind, so a restart can cancel the
     * previous one before launching again.
     */
    private var bannerJob: Job? = null
    private var autoScrollJob: Job? = null
    private var clockJob: Job? = null
    private var expiryJob: Job? = null
    /**
     * Infinite scroll animation of the bottom message, kept so showMessage and onPause can stop
     * it.
     */
    private var marquee: ObjectAnimator? = null

    private lateinit var featuredAdapter: FeaturedAdapter
    private var featuredJob: Job? = null
    /**
     * uid of the playlist whose featured row was last loaded; together with a non-empty adapter it
     * lets loadFeatured skip work on repeated resumes.
     */
    private var loadedFor: String? = null
    private var featuredMode: Mode = Mode.MOVIES  // modo del programado visible

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        findViewById<View>(R.id.tileLive).setOnClickListener {
            startActivity(Intent(this, LiveActivity::class.java))
        }
        findViewById<View>(R.id.tileMovies).setOnClickListener { openBrowse(Mode.MOVIES) }
        findViewById<View>(R.id.tileSeries).setOnClickListener { openBrowse(Mode.SERIES) }
        findViewById<View>(R.id.btnSearch).setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        findViewById<View>(R.id.btnAccount).setOnClickListener { showAccount() }
        findViewById<View>(R.id.btnSettings).setOnClickListener { showSettings() }
        findViewById<View>(R.id.btnRefresh).setOnClickListener { refreshFromPanel() }
        // finishAffinity closes every activity in this task, not only the home screen.
        findViewById<View>(R.id.btnExit).setOnClickListener { finishAffinity() }
        findViewById<View>(R.id.playlistName).setOnClickListener { choosePlaylist() }
        findViewById<TextView>(R.id.version).text =
            getString(R.string.version_label, BuildConfigCompat.versionName(this))

        // Focusing a featured card switches the backdrop to that card's icon, and clicking a card
        // opens its detail.
        featuredAdapter = FeaturedAdapter(
            onFocus = { setBackdrop(it.icon) },
            onClick = { openFeatured(it) },
        )
        val row = findViewById<RecyclerView>(R.id.featured)
        row.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        row.adapter = featuredAdapter
        // The row has no measured height yet during onCreate, so the item height is set in posted
        // work that runs after layout.
        row.post {
            // altura útil de la fila, sin el relleno
            val usable = row.height - row.paddingTop - row.paddingBottom
            featuredAdapter.setItemHeight(usable)
        }

        // Starting focus on the LIVE tile gives remote-control navigation a fixed entry point.
        findViewById<View>(R.id.tileLive).requestFocus()
        ZihuaApp.showLastCrash(this)
    }

    override fun onResume() {
        super.onResume()
        // Store.ensure runs before Store.current is read. With no playlist, the activation screen
        // replaces this one and nothing else in onResume runs.
        Store.ensure(this)
        if (Store.current(this) == null) {
            startActivity(Intent(this, ActivationActivity::class.java))
            finish()
            return
        }
        // bind runs on every resume, so panel data or a playlist changed on another screen appears
        // when the user returns here.
        bind()
        // Reabre el instalador de una actualizacion pendiente, si la hay.
        Updater.resumePendingInstall(this)
        // Comprueba actualizacion en segundo plano.
        Updater.check(this, lifecycleScope)
    }

    /**
     * Stops the visible animations and loops while the screen is hidden; bind restarts them on the
     * next onResume.
     */
    override fun onPause() {
        super.onPause()
        bannerJob?.cancel()
        autoScrollJob?.cancel()
        clockJob?.cancel()
        marquee?.cancel()
    }

    // ---- mensaje inferior (marquesina) ----

    private fun showMessage(raw: String, expiry: String?) {
        // Hides the message box for blank text. Otherwise it replaces each {vigencia} or {vence}
        // placeholder, in any case, with the expiry, or with an ellipsis while the expiry is
        // unknown, then scrolls the text right to left forever.
        val box = findViewById<View>(R.id.messageBox)
        val text = findViewById<TextView>(R.id.deviceMessage)
        // The old animator is cancelled first so a second call never leaves two animators moving
        // the same view.
        marquee?.cancel()
        if (raw.isBlank()) { show(box, false); return }
        val msg = raw.replace(Regex("\\{(vigencia|vence)\\}", RegexOption.IGNORE_CASE), expiry ?: "…")
        text.text = msg
        show(box, true)
        // The TextView is widened to the full text width plus padding, with +1 to absorb the
        // float-to-int truncation, so the line never wraps while it slides.
        val w = (text.paint.measureText(msg) + text.paddingLeft + text.paddingRight).toInt() + 1
        text.layoutParams = text.layoutParams.apply { width = w }
        // box.width is only known after layout; if the width is still zero, no animation starts.
        box.post {
            val start = box.width.toFloat()
            if (start <= 0f) return@post
            // Speed is 110 dp per second, and the text travels from the box's right edge until it
            // is fully off the left, start + w pixels. For example, a 1920 px box, 600 px text and
            // density 2 give 220 px/s over 2520 px, a duration of about 11454 ms.
            val speed = 110f * resources.displayMetrics.density
            val distance = start + w
            // A call made before this runnable ran may have started its own animator meanwhile.
            marquee?.cancel()
            marquee = ObjectAnimator.ofFloat(text, "translationX", start, -w.toFloat()).apply {
                duration = (distance / speed * 1000).toLong()
                interpolator = LinearInterpolator()
                repeatCount = ObjectAnimator.INFINITE
                start()
            }
        }
    }

    // ---- reloj ----

    private fun startClock() {
        // Cancelling first keeps a single clock loop even when bind runs again after a playlist
        // change.
        clockJob?.cancel()
        clockJob = lifecycleScope.launch {
            while (true) {
                val now = Date()
                findViewById<TextView>(R.id.clockTime).text = fmtTime.format(now)
                // Title-cases the short day name and adds a trailing period when the locale's
                // abbreviation lacks one.
                findViewById<TextView>(R.id.clockDay).text = fmtDay.format(now).replaceFirstChar { it.titlecase(es) }.let { if (it.endsWith(".")) it else "$it." }
                findViewById<TextView>(R.id.clockDate).text = fmtDate.format(now)
                // The network icon is refreshed once a minute, together with the clock.
                updateNetIcon()
                // sincroniza al inicio del siguiente minuto
                val delayMs = 60_000L - (System.currentTimeMillis() % 60_000L) + 200
                delay(delayMs)
            }
        }
    }

    /**
     * Newer devices read the capabilities of the active network; older ones use NetworkInfo, whose
     * deprecation the suppression covers.
     */
    @Suppress("DEPRECATION")
    private fun updateNetIcon() {
        val icon = findViewById<ImageView>(R.id.netIcon)
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        var connected = false
        var wifi = false
        if (cm != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                // Any capabilities object for the active network counts as connected. The icon
                // only tells Wi-Fi apart from everything else, which is shown as Ethernet.
                connected = caps != null
                wifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            } else {
                val info = cm.activeNetworkInfo
                connected = info != null && info.isConnected
                wifi = info?.type == ConnectivityManager.TYPE_WIFI
            }
        }
        icon.setImageResource(if (wifi) R.drawable.ic_wifi else R.drawable.ic_ethernet)
        // When disconnected, the icon keeps its type but is dimmed to 30%.
        icon.alpha = if (connected) 1f else 0.3f
    }

    // ---- programados: auto-scroll y fondo ----

    /** Avanza un programado a la vez cada 3 s (avance lento) cuando la fila no tiene foco. */
    private fun startAutoScroll() {
        autoScrollJob?.cancel()
        val rv = findViewById<RecyclerView>(R.id.featured)
        autoScrollJob = lifecycleScope.launch {
            delay(3000)
            while (true) {
                // Scrolling needs at least two items and pauses while anything in the row has
                // focus, so it never moves the card the user is on.
                if (featuredAdapter.items.size >= 2 && !rv.hasFocus()) {
                    val child = rv.getChildAt(0)
                    if (child != null) {
                        val p = child.layoutParams as RecyclerView.LayoutParams
                        // One step is the first attached child's width plus its horizontal
                        // margins, so with equal-width cards each pass moves exactly one card.
                        val step = child.width + p.marginStart + p.marginEnd
                        rv.smoothScrollBy(step, 0, AccelerateDecelerateInterpolator(), 900)
                        // esperar a que termine para leer qué programado quedó primero
                        delay(950)
                        // After the 900 ms scroll plus a 50 ms margin, the first completely
                        // visible card sets the backdrop; NO_POSITION means no card fits fully.
                        val lm = rv.layoutManager as LinearLayoutManager
                        val first = lm.findFirstCompletelyVisibleItemPosition()
                        if (first != RecyclerView.NO_POSITION) {
                            featuredAdapter.itemAt(first)?.let { setBackdrop(it.icon) }
                        }
                    }
                }
                // A cycle therefore lasts about 3.95 s when it scrolls (950 ms + 3000 ms) and 3 s
                // when it is skipped.
                delay(3000)
            }
        }
    }

    private var backdropJob: Job? = null
    /**
     * True while R.id.backdrop is the front layer; flipped after each completed crossfade.
     */
    private var frontIsA = true       // qué capa de fondo está visible
    /**
     * URL most recently chosen for the backdrop, compared against each new request and each Glide
     * result.
     */
    private var backdropUrl = ""

    /** Crossfade suave del fondo solo cuando la imagen completa se cargó a su tamaño. */
    private fun setBackdrop(url: String) {
        // A repeat request for the URL already chosen does nothing, so refocusing the same card
        // reloads no image.
        if (url == backdropUrl) return
        // Only the latest request survives: an earlier one still inside its delay is cancelled
        // before it can set backdropUrl.
        backdropJob?.cancel()
        backdropJob = lifecycleScope.launch {
            delay(300) // evita parpadeos al pasar rápido por los programados
            // backdropUrl is set before the blank check, so even a blank URL becomes current, and
            // late Glide results for older URLs then fail the check in onResourceReady.
            backdropUrl = url
            val imgA = findViewById<ImageView>(R.id.backdrop)
            val imgB = findViewById<ImageView>(R.id.backdrop2)
            val back = if (frontIsA) imgB else imgA
            if (url.isBlank()) return@launch   // no cambiar si no hay imagen nueva
            // Glide decodes at 960×540 in RGB_565, which uses half the memory per pixel of
            // ARGB_8888 for a full-screen background.
            Glide.with(this@HomeActivity)
                .load(url)
                .override(960, 540)
                .format(DecodeFormat.PREFER_RGB_565)
                .centerCrop()
                .into(object : CustomTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        // Drops results that arrive after the activity ends or after a newer URL
                        // took over, so a slow earlier load cannot overwrite a newer backdrop.
                        if (isFinishing || isDestroyed || backdropUrl != url) return
                        imgA.animate().cancel(); imgB.animate().cancel()
                        // Only B's alpha is animated. When B is the back layer it takes the image
                        // and fades in to 1; when A is the back layer, A takes the image at full
                        // opacity and B fades out to 0.
                        if (back === imgB) {
                            imgB.setImageDrawable(resource)
                            imgB.alpha = 0f
                            imgB.animate().alpha(1f).setDuration(450L).start()
                        } else {
                            imgA.setImageDrawable(resource)
                            imgA.alpha = 1f
                            imgB.animate().alpha(0f).setDuration(450L).start()
                        }
                        // Flipped only after a load succeeds, so a failed load leaves the recorded
                        // front layer unchanged.
                        frontIsA = !frontIsA
                    }
                    // nunca borrar la capa visible
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
    }

    /** Abre el detalle del programado. */
    private fun openFeatured(item: Item) {
        DetailActivity.open(this, item)
    }

    private fun checkUpdateNow() {
        lifecycleScope.launch {
            // PanelApi.init runs inside the coroutine before the check; the extra true argument is
            // what separates this menu-triggered check from the one in onResume.
            PanelApi.init(this@HomeActivity)
            Updater.check(this@HomeActivity, lifecycleScope, true)
        }
    }

    private fun bind() {
        val panel = Store.getPanel()
        // Returns early when no playlist is selected, which covers calls from choosePlaylist as
        // well as onResume.
        val pl = Store.current(this) ?: return
        findViewById<TextView>(R.id.playlistName).text = getString(R.string.playlist_label, pl.name)

        // An empty panel expiry hides the label, and the account expiry fetched below may fill it
        // in later.
        val expires = panel?.expiresAt ?: ""
        findViewById<TextView>(R.id.expires).apply {
            text = if (expires.isNotBlank()) getString(R.string.expires_on, expires) else ""
            show(this, expires.isNotBlank())
        }

        // mensaje inferior (marquesina). {vigencia} se sustituye por la vigencia cuando se conoce.
        val rawMsg = panel?.message ?: ""
        // Draws the message at once with the panel's expiry, or with an ellipsis placeholder until
        // a fetched expiry arrives.
        showMessage(rawMsg, expires.ifBlank { null })

        // vigencia de la cuenta: la fecha solo se muestra si el panel no trae una.
        expiryJob?.cancel()
        expiryJob = lifecycleScope.launch {
            // accountExpiry is treated as seconds since the epoch, hence the ×1000 for Date; null
            // leaves the label and message as they are.
            val exp = ContentRepo.accountExpiry(pl) ?: return@launch
            val d = fmtExpiry.format(Date(exp * 1000)).replace(".", "")
            if (expires.isBlank()) {
                findViewById<TextView>(R.id.expires).apply {
                    text = getString(R.string.expires_on, d); show(this, true)
                }
            }
            // The message is redrawn, restarting its scroll, only when it contains a placeholder;
            // the fetched date then replaces the panel's expiry there too.
            if (rawMsg.contains(Regex("\\{(vigencia|vence)\\}", RegexOption.IGNORE_CASE)))
                showMessage(rawMsg, d)
        }

        // banners rotativos cada 8 s
        val banners = panel?.banners ?: emptyList()
        val banner = findViewById<ImageView>(R.id.banner)
        // The banner view is hidden when the panel has no banners.
        show(banner, banners.isNotEmpty())
        bannerJob?.cancel()
        if (banners.isNotEmpty()) {
            loadUrl(banner, banners[0], R.drawable.transparent)
            // With one banner nothing rotates. With more, i advances every 8 s and wraps with the
            // modulo, so 3 banners show 0, 1, 2, 0 and so on.
            if (banners.size > 1) bannerJob = lifecycleScope.launch {
                var i = 0
                while (true) {
                    delay(8000)
                    i = (i + 1) % banners.size
                    loadUrl(banner, banners[i], R.drawable.transparent)
                }
            }
        }

        // ticker unido con separador
        val tickers = panel?.tickers ?: emptyList()
        val ticker = findViewById<TextView>(R.id.ticker)
        // INVISIBLE rather than GONE keeps the ticker's space so the layout does not shift.
        ticker.visibility = if (tickers.isEmpty()) View.INVISIBLE else View.VISIBLE
        if (tickers.isNotEmpty()) {
            ticker.text = tickers.joinToString("        •        ")
            // A TextView marquee only scrolls while the view is selected.
            ticker.isSelected = true
        }

        loadFeatured(pl)
        // desplazamiento lento a la derecha de los programados
        startAutoScroll()
        startClock()
    }

    /** Carga los programados en segundo plano (una sola vez por lista). */
    private fun loadFeatured(pl: Playlist) {
        // The reload is skipped only for the same playlist with items already shown; switching
        // lists or an empty row loads again.
        if (loadedFor == pl.uid && featuredAdapter.items.isNotEmpty()) return
        loadedFor = pl.uid
        // 1) pinta al instante lo último que vio el usuario (caché en disco)
        Store.loadFeatured(this, pl.uid)?.let { (m, items) ->
            if (items.isNotEmpty()) showFeatured(m, items)
        }
        // 2) refresca en segundo plano comparando antes de repintar
        featuredJob?.cancel()
        featuredJob = lifecycleScope.launch {
            val (mode, items) = ContentRepo.featured(pl)
            if (items.isEmpty()) return@launch   // no tapar con vacío lo bueno cacheado
            // The fetched list is cached for the next start before any repaint.
            Store.saveFeatured(this@HomeActivity, pl.uid, mode, items)
            // Only ids are compared, so the same items in the same order leave the row and its
            // scroll untouched even if other fields changed.
            if (items.map { it.id } != featuredAdapter.items.map { it.id }) {
                showFeatured(mode, items)
            }
        }
    }

    private fun showFeatured(mode: Mode, items: List<Item>) {
        val recycler = findViewById<RecyclerView>(R.id.featured)
        // Focus is read before the items are swapped; while the user is in the row, its position
        // and backdrop are left alone.
        val focused = recycler.hasFocus()
        featuredMode = mode
        featuredAdapter.items = items
        if (!focused) {
            val lm = recycler.layoutManager as LinearLayoutManager
            // Places the adapter's startPosition at offset 0, aligning that item with the row's
            // left edge.
            lm.scrollToPositionWithOffset(featuredAdapter.startPosition(), 0)
        }
        findViewById<TextView>(R.id.rowTitle).apply {
            setText(if (mode == Mode.SERIES) R.string.series_featured else R.string.featured)
            visibility = if (items.isEmpty()) View.INVISIBLE else View.VISIBLE
        }
        if (!focused) items.firstOrNull()?.let { setBackdrop(it.icon) }
    }

    private fun openBrowse(mode: Mode) {
        // BrowseActivity receives the mode as its enum name in the "mode" extra.
        startActivity(Intent(this, BrowseActivity::class.java).putExtra(BrowseActivity.EXTRA_MODE, mode.name))
    }

    private fun refreshFromPanel() {
        // Clears the content cache, then restarts from the splash screen in a new task with the
        // old one cleared, so every screen reloads from scratch.
        ContentRepo.clear()
        startActivity(Intent(this, SplashActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun showAccount() {
        // Blank panel or list fields are shown as a dash in the dialog.
        val (deviceId, deviceKey) = Store.deviceId(this)
        val panel = Store.getPanel()
        val list = Store.current(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.account)
            .setMessage(
                getString(
                    R.string.account_text,
                    panel?.name.orEmpty().ifBlank { "—" },
                    list?.name.orEmpty().ifBlank { "—" },
                    panel?.expiresAt.orEmpty().ifBlank { "—" },
                    deviceId, deviceKey,
                    BuildConfigCompat.versionName(this)
                )
            )
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun choosePlaylist() {
        val lists = Store.allPlaylists(this)
        // With fewer than two lists there is nothing to switch to, so only a toast appears.
        if (lists.size < 2) { toast(this, getString(R.string.only_one_list)); return }
        AlertDialog.Builder(this)
            .setTitle(R.string.choose_list)
            .setItems(lists.map { (if (it.isManual) "👤 " else "") + it.name }.toTypedArray()) { _, i ->
                Store.select(this, lists[i])
                // bind redraws with the new playlist, and loadFeatured sees a new uid and reloads.
                bind()
            }.show()
    }

    private fun showSettings() {
        val (deviceId, deviceKey) = Store.deviceId(this)
        // Each option pairs its label with its action, so the dialog's index picks both from one
        // list.
        val options = mutableListOf<Pair<String, () -> Unit>>()

        options += getString(R.string.opt_refresh) to { refreshFromPanel() }
        options += getString(R.string.opt_check_update) to { checkUpdateNow() }
        // Cambiar de lista (solo aparece si hay más de una)
        if (Store.allPlaylists(this).size > 1)
            options += getString(R.string.choose_list) to { choosePlaylist() }

        // Adding a login and clearing manual lists appear only when Store allows manual playlists;
        // clearing also empties the content cache and recreates the activity.
        if (Store.allowManual(this)) {
            options += getString(R.string.opt_add_login) to {
                startActivity(Intent(this, LoginActivity::class.java))
            }
            if (Store.manualPlaylists(this).isNotEmpty()) {
                options += getString(R.string.opt_clear_manual) to {
                    Store.clearManual(this)
                    ContentRepo.clear()
                    recreate()
                }
            }
        }
        options += getString(R.string.opt_device) to {
            AlertDialog.Builder(this)
                .setTitle(R.string.device_info)
                .setMessage(getString(R.string.device_info_text, deviceId, deviceKey))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.settings)
            .setItems(options.map { it.first }.toTypedArray()) { _, i -> options[i].second() }
            .show()
    }
}
