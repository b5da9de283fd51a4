/*
 * Fetches and caches a playlist's catalog of live channels, movies or series, either from an
 * Xtream-style player_api.php endpoint or by parsing a downloaded M3U text. load is the entry
 * point: it checks the cache for that playlist and mode, then dispatches to loadXtream or loadM3u.
 * Both loaders end in withAll, which puts an "all" category first. featured, vodInfo, seriesInfo,
 * shortEpg, accountExpiry and checkLogin reuse the same request helpers to feed the home row, the
 * detail screens, the program guide and the account checks. Every map is keyed by playlist uid,
 * and clear drops the catalog, M3U and expiry maps so the next calls fetch again.
 */
package com.calberen.player

import android.util.Base64
import java.net.URLEncoder
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Carga el contenido de una playlist (Xtream o M3U). */
object ContentRepo {

    /**
     * Catalog cache keyed by "uid|mode", so each playlist holds at most one entry per Mode.
     */
    private val cache = ConcurrentHashMap<String, Catalog>()

    /**
     * Resets the catalog, parsed M3U and expiry maps; the EPG map is not touched here and only
     * expires by the age check in shortEpg.
     */
    fun clear() {
        cache.clear()
        m3uCache.clear()
        expCache.clear()
    }

    /**
     * Runs on the IO dispatcher because both loaders block on Http.get. A hit returns the same
     * Catalog instance. A loader that throws stores nothing, so a failure is never cached.
     */
    suspend fun load(pl: Playlist, mode: Mode): Catalog = withContext(Dispatchers.IO) {
        val key = "${pl.uid}|$mode"
        cache[key]?.let { return@withContext it }
        val cat = if (pl.isXtream) loadXtream(pl, mode) else loadM3u(pl, mode)
        cache[key] = cat
        cat
    }

    /** Palabras que marcan las categorías curadas del proveedor. */
    private val FEATURED_KEYWORDS = listOf("estreno")

    /**
     * Decomposes to NFD, strips combining marks and lowercases, so "ESTRENÓS" becomes "estrenos",
     * which contains "estreno".
     */
    private fun norm(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").lowercase()

    /**
     * Destacados desde las categorías curadas del proveedor (hasta 3 categorías),
     * sin repetidos y con los más recientes primero.
     */
    private suspend fun featuredFromCategory(pl: Playlist, max: Int): List<Item> =
        withContext(Dispatchers.IO) {
            // arr yields an empty array when the reply isn't a JSON array, so an unexpected reply
            // leads to no ids and an empty result.
            val cats = arr(api(pl, "get_vod_categories"))
            // Only the first 3 matching categories, in server order, are kept.
            val ids = (0 until cats.length()).mapNotNull { i ->
                val o = cats.optJSONObject(i) ?: return@mapNotNull null
                if (FEATURED_KEYWORDS.any { norm(o.optString("category_name")).contains(it) })
                    o.optString("category_id") else null
            }.take(3)
            if (ids.isEmpty()) return@withContext emptyList()

            val all = ArrayList<Item>()
            for (cid in ids) {
                // One request per curated category; a movie listed in two of them is added twice
                // until distinctBy below.
                val a = arr(api(pl, "get_vod_streams", "&category_id=${enc(cid)}"))
                for (i in 0 until a.length()) {
                    val o = a.optJSONObject(i) ?: continue
                    val sid = o.optString("stream_id")
                    val ext = o.optString("container_extension").ifBlank { "mp4" }
                    val logo = o.optString("stream_icon")
                    // Entries without a poster are skipped, so every featured item has artwork.
                    if (logo.isBlank()) continue
                    // The playback URL follows the Xtream movie path with the credentials
                    // embedded; a missing or non-numeric "added" becomes 0 and sorts last.
                    all.add(Item(sid, o.optString("name"), logo, cid,
                        "${pl.url}/movie/${pl.username}/${pl.password}/$sid.$ext",
                        Mode.MOVIES, o.optString("added").toLongOrNull() ?: 0L))
                }
            }
            // distinctBy keeps the first occurrence, from the earlier category, before sorting
            // newest first and cutting to max.
            all.distinctBy { it.id }.sortedByDescending { it.added }.take(max)
        }

    /**
     * Destacados: primero las categorías curadas del proveedor (solo Xtream); si no hay,
     * películas o series con carátula.
     */
    suspend fun featured(pl: Playlist, max: Int = 20): Pair<Mode, List<Item>> {
        // 1) Categorías curadas del proveedor.
        if (pl.isXtream) {
            // Any exception, network or JSON, falls through to the catalog-based fallback instead
            // of propagating.
            runCatching { featuredFromCategory(pl, max) }.getOrDefault(emptyList())
                .takeIf { it.isNotEmpty() }?.let { return Mode.MOVIES to it }
        }

        // 2) Películas y luego series: por `added` si el proveedor lo informa, si no en orden inverso.
        for (mode in listOf(Mode.MOVIES, Mode.SERIES)) {
            // Goes through load, so the full catalog fetched here stays cached for later browsing.
            val items = runCatching { load(pl, mode).items }.getOrDefault(emptyList())
                .filter { it.icon.isNotBlank() }
            if (items.isEmpty()) continue
            // Example: added values 100, 0 and 300 order as 300, 100, 0. When every value is 0,
            // the next line uses reversed list order instead, so the last-listed items come first.
            if (items.any { it.added > 0 }) return mode to items.sortedByDescending { it.added }.take(max)
            return mode to items.asReversed().take(max)
        }
        // Reached only when movies and series are both empty, failed, or have no artwork.
        return Mode.MOVIES to emptyList()
    }

    /**
     * Form encoding, so a space becomes "+" and "&" becomes "%26".
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // ────────────────────────────────── Xtream ──────────────────────────────────
    private fun api(pl: Playlist, action: String, extra: String = ""): String =
        Http.get(
            "${pl.url}/player_api.php?username=${enc(pl.username)}&password=${enc(pl.password)}&action=$action$extra"
        )

    /**
     * Any reply that doesn't start with "[" after leading whitespace, such as an error page or a
     * JSON object, gives an empty array instead of a parse error; broken text that does start with
     * "[" still throws.
     */
    private fun arr(text: String): JSONArray =
        if (text.trimStart().startsWith("[")) JSONArray(text) else JSONArray()

    /**
     * Makes two requests: the category list, then every stream of the mode in one call. Exceptions
     * from Http.get or the JSON parsing propagate to load's caller.
     */
    private fun loadXtream(pl: Playlist, mode: Mode): Catalog {
        val (catAction, streamAction) = when (mode) {
            Mode.LIVE -> "get_live_categories" to "get_live_streams"
            Mode.MOVIES -> "get_vod_categories" to "get_vod_streams"
            Mode.SERIES -> "get_series_categories" to "get_series"
        }
        // getJSONObject throws on an element that isn't an object, unlike the optJSONObject used
        // for the streams.
        val cats = arr(api(pl, catAction)).let { a ->
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                Category(o.optString("category_id"), o.optString("category_name"))
            }
        }
        val a = arr(api(pl, streamAction))
        val items = ArrayList<Item>(a.length())
        for (i in 0 until a.length()) {
            // Non-object elements are skipped, so there may be fewer items than a.length(); i
            // still counts every position and feeds the number fallback.
            val o = a.optJSONObject(i) ?: continue
            items.add(
                when (mode) {
                    Mode.LIVE -> {
                        // The channel number falls back to the 1-based position when "num" is
                        // missing or not an int; element 4 without num gets 5.
                        val id = o.optString("stream_id")
                        Item(
                            id, o.optString("name"), o.optString("stream_icon"),
                            o.optString("category_id"), "${pl.url}/live/${pl.username}/${pl.password}/$id.ts",
                            Mode.LIVE, number = o.optString("num").toIntOrNull() ?: (i + 1)
                        )
                    }
                    Mode.MOVIES -> {
                        val id = o.optString("stream_id")
                        val ext = o.optString("container_extension").ifBlank { "mp4" }
                        Item(
                            id, o.optString("name"), o.optString("stream_icon"),
                            o.optString("category_id"), "${pl.url}/movie/${pl.username}/${pl.password}/$id.$ext",
                            Mode.MOVIES, added = o.optString("added").toLongOrNull() ?: 0
                        )
                    }
                    // Series entries carry no stream URL; episodes and their URLs come from
                    // seriesInfo. Recency is taken from last_modified.
                    Mode.SERIES -> {
                        val id = o.optString("series_id")
                        Item(
                            id, o.optString("name"), o.optString("cover"),
                            o.optString("category_id"), null, Mode.SERIES,
                            added = o.optString("last_modified").toLongOrNull() ?: 0
                        )
                    }
                }
            )
        }
        // withAll drops categories that no item refers to.
        return Catalog(withAll(cats, items), items)
    }

    /** Primer valor que no esté vacío ni sea el texto “null”. */
    private fun firstNonBlank(vararg v: String?): String =
        v.firstOrNull { !it.isNullOrBlank() && it != "null" } ?: ""

    /**
     * For an array, the first element starting with "http" wins; "https" values pass the same
     * test.
     */
    private fun backdropOf(info: JSONObject): String {
        // backdrop_path puede venir como array o como texto; solo se aceptan URLs http.
        return when (val b = info.opt("backdrop_path")) {
            is JSONArray -> (0 until b.length()).map { b.optString(it) }
                .firstOrNull { it.startsWith("http") } ?: ""
            is String -> if (b.startsWith("http")) b else ""
            else -> ""
        }
    }

    /**
     * Example: when rating_5based is missing or "0", rating is used; "7,8" becomes 7.8, which is
     * above 5 and is halved to 3.9. A rating of 5 or less is taken as already on the 5 scale.
     */
    private fun ratingOf(info: JSONObject): Double {
        // Prefiere rating_5based; si no, rating (escala de 10 pasada a 5).
        info.optString("rating_5based").toDoubleOrNull()
            ?.let { if (it > 0) return it.coerceIn(0.0, 5.0) }
        return info.optString("rating").replace(",", ".").toDoubleOrNull()
            ?.let { (if (it > 5) it / 2 else it).coerceIn(0.0, 5.0) } ?: 0.0
    }

    /** Año de 4 dígitos donde aparezca (19xx/20xx). */
    fun yearOf(vararg dates: String?): String {
        // The match can sit anywhere in the text. The arguments are scanned in order and the first
        // hit wins, e.g. yearOf("", "2019-05-01") gives "2019".
        val re = Regex("(19|20)\\d{2}")
        for (d in dates) if (d != null) re.find(d)?.value?.let { return it }
        return ""
    }

    /** duration_secs (segundos) o el texto duration del proveedor. */
    private fun durationOf(info: JSONObject): String {
        // Example: 5400 s gives "1h 30m", 3600 s gives "1h 0m", 2700 s gives "45 min".
        val s = info.optString("duration_secs").toIntOrNull() ?: 0
        if (s > 0) return if (s >= 3600) "${s / 3600}h ${(s % 3600) / 60}m" else "${s / 60} min"
        val d = info.optString("duration")
        // The literal text "null" counts as empty.
        return if (d.isBlank() || d == "null") "" else d
    }

    /**
     * Each field takes the first usable source. The poster falls back to the list icon, and year
     * scans the item name as a last resort. If every name candidate is blank or "null", the name
     * still ends as fallback.name.
     */
    private fun detailsFrom(info: JSONObject, fallback: Item, added: Long): Details =
        Details(
            title = firstNonBlank(info.optString("name"), info.optString("o_name"), fallback.name)
                .ifBlank { fallback.name },
            poster = firstNonBlank(info.optString("movie_image"), info.optString("cover_big"),
                info.optString("cover"), fallback.icon),
            backdrop = backdropOf(info),
            plot = firstNonBlank(info.optString("plot"), info.optString("description")),
            genre = firstNonBlank(info.optString("genre")),
            year = yearOf(info.optString("releasedate"), info.optString("releaseDate"),
                info.optString("release_date"), fallback.name),
            rating5 = ratingOf(info),
            duration = durationOf(info),
            cast = firstNonBlank(info.optString("cast"), info.optString("actors")),
            director = firstNonBlank(info.optString("director")),
            added = added,
        )

    /** Detalle rico de una película (get_vod_info) con backdrop, reparto, duración, etc. */
    suspend fun vodInfo(pl: Playlist, item: Item): Details = withContext(Dispatchers.IO) {
        // Minimal details built from list data, returned for M3U playlists and whenever the
        // request or parsing fails.
        val base = Details(
            title = item.name, poster = item.icon, backdrop = "", plot = "",
            genre = "", year = yearOf(item.name), rating5 = 0.0, duration = "",
            cast = "", director = "", added = item.added,
        )
        if (!pl.isXtream) return@withContext base
        runCatching {
            val root = JSONObject(api(pl, "get_vod_info", "&vod_id=${enc(item.id)}"))
            // A missing info object becomes an empty one, so detailsFrom falls back to the item's
            // fields throughout.
            val info = root.optJSONObject("info") ?: JSONObject()
            val data = root.optJSONObject("movie_data")
            // added prefers movie_data.added; when that is missing or non-numeric, the list value
            // is kept.
            detailsFrom(info, item, data?.optString("added")?.toLongOrNull() ?: item.added)
        }.getOrDefault(base)
    }

    /** Detalle rico de una serie (get_series_info) + temporadas con episodios. */
    suspend fun seriesInfo(pl: Playlist, item: Item): Pair<Details, List<Pair<String, List<Item>>>> =
        withContext(Dispatchers.IO) {
            // Unlike vodInfo, there is no runCatching here, so network or JSON errors reach the
            // caller.
            val root = JSONObject(api(pl, "get_series_info", "&series_id=${enc(item.id)}"))
            val info = root.optJSONObject("info") ?: JSONObject()
            val details = detailsFrom(info, item, info.optString("last_modified").toLongOrNull() ?: item.added)
            // episodes: { "1": [...], "2": [...] } o a veces ARRAY → soportar ambos.
            val entries: List<Pair<String, JSONArray>> = when (val eps = root.opt("episodes")) {
                is JSONObject -> eps.keys().asSequence().toList()
                    .sortedBy { it.toIntOrNull() ?: 0 }
                    .map { k -> k to (eps.optJSONArray(k) ?: JSONArray()) }
                is JSONArray -> (0 until eps.length()).mapNotNull { i ->
                    eps.optJSONArray(i)?.let { (i + 1).toString() to it }
                }
                else -> emptyList()
            }
            // entries sorts object keys numerically, with non-numeric keys counted as 0, and
            // labels array seasons by 1-based index. Each label is then paired with its parsed
            // episodes.
            val seasons = entries.map { (season, arr) ->
                season to (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    val id = o.optString("id")
                    val ext = o.optString("container_extension").ifBlank { "mp4" }
                    // Example: a third episode without episode_num gets "3", the title "Episodio
                    // 3" and the label "E3 · Episodio 3".
                    val num = o.optString("episode_num").ifBlank { (i + 1).toString() }
                    val title = o.optString("title").ifBlank { "Episodio $num" }
                    // Uses the episode's own info.movie_image if it has one, otherwise the series
                    // poster.
                    val logo = o.optJSONObject("info")?.optString("movie_image")
                        .takeUnless { it.isNullOrBlank() } ?: details.poster
                    // The season label is stored as the item's categoryId.
                    Item(id, "E$num · $title", logo, season,
                        "${pl.url}/series/${pl.username}/${pl.password}/$id.$ext", Mode.SERIES,
                        number = num.toIntOrNull() ?: (i + 1))
                }
            }.filter { it.second.isNotEmpty() }
            // Seasons with no usable episodes were removed by the filter above.
            details to seasons
        }

    // ── EPG corto (get_short_epg), cacheado 5 minutos por playlist+canal ──
    private val epgCache = ConcurrentHashMap<String, Pair<Long, List<EpgEntry>>>()

    /** Próximos programas del canal (los ya terminados se descartan), ordenados por inicio. */
    suspend fun shortEpg(pl: Playlist, streamId: String): List<EpgEntry> = withContext(Dispatchers.IO) {
        // M3U playlists have no guide source here.
        if (!pl.isXtream) return@withContext emptyList()
        val key = "${pl.uid}|$streamId"
        // A cached list younger than 300000 ms (5 minutes) is reused, even an empty one.
        epgCache[key]?.let { (at, list) ->
            if (System.currentTimeMillis() - at < 300000L) return@withContext list
        }
        val list = runCatching {
            val root = JSONObject(api(pl, "get_short_epg", "&stream_id=${enc(streamId)}&limit=6"))
            val a = root.optJSONArray("epg_listings") ?: JSONArray()
            (0 until a.length()).mapNotNull { i ->
                val o = a.optJSONObject(i) ?: return@mapNotNull null
                // Entries missing either timestamp are dropped; the timestamps are in seconds and
                // are converted to milliseconds.
                val start = o.optString("start_timestamp").toLongOrNull() ?: return@mapNotNull null
                val stop = o.optString("stop_timestamp").toLongOrNull() ?: return@mapNotNull null
                // This API sends title and description as base64.
                EpgEntry(start * 1000, stop * 1000, b64(o.optString("title")), b64(o.optString("description")))
            }.filter { it.end > System.currentTimeMillis() }.sortedBy { it.start }
        }.getOrDefault(emptyList())
        // An empty result from a failed request is stored too, so that channel is not asked again
        // for 5 minutes.
        epgCache[key] = System.currentTimeMillis() to list
        list
    }

    /** Decodifica base64 (campos EPG descriptivos de Xtream). */
    fun b64(s: String): String =
        runCatching { String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8) }
            .getOrDefault(s).trim()

    // ── Vencimiento de la cuenta (user_info.exp_date), cacheado por playlist ──
    private val expCache = ConcurrentHashMap<String, Long>()   // uid → expiración (0 = ilimitada)

    /** Epoch (s) de vencimiento de la cuenta Xtream, o null si no aplica o no caduca.
     *  Un fallo de red no se cachea. */
    suspend fun accountExpiry(pl: Playlist): Long? = withContext(Dispatchers.IO) {
        if (!pl.isXtream) return@withContext null
        // A cached 0 means no expiry and maps to null without a request.
        expCache[pl.uid]?.let { return@withContext if (it > 0) it else null }
        val exp = runCatching {
            // The endpoint without an action returns the account's user_info.
            val root = JSONObject(Http.get(
                "${pl.url}/player_api.php?username=${enc(pl.username)}&password=${enc(pl.password)}"))
            val ui = root.optJSONObject("user_info")
            // A missing user_info or an exp_date that isn't numeric, such as JSON null, also lands
            // on 0.
            ui?.optString("exp_date")?.toLongOrNull() ?: 0L     // 0 = sin caducidad
        }.getOrDefault(-1L)
        // -1 marks a failed request; only values of 0 or more are stored.
        if (exp >= 0) expCache[pl.uid] = exp
        if (exp > 0) exp else null
    }

    /** Valida la cuenta Xtream.
     *  null = OK, si no el motivo del error. */
    suspend fun checkLogin(pl: Playlist): String? = withContext(Dispatchers.IO) {
        // Catches Http and JSON errors alike, so a reply that isn't JSON also produces the
        // connection message.
        try {
            val ui = JSONObject(
                Http.get("${pl.url}/player_api.php?username=${enc(pl.username)}&password=${enc(pl.password)}")
            ).optJSONObject("user_info")
            when {
                ui == null -> "El servidor no respondió como Xtream"
                // auth must be exactly 1; a missing field counts as 0.
                ui.optInt("auth", 0) != 1 -> "Usuario o contraseña incorrectos"
                else -> {
                    val status = ui.optString("status")
                    // A blank status passes. Any status other than "Active", ignoring case, is
                    // returned as the reason, e.g. "Cuenta Expired".
                    if (status.isNotBlank() && !status.equals("Active", true))
                        "Cuenta ${ui.optString("status")}" else null
                }
            }
        } catch (e: Exception) {
            "No se pudo conectar: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    // ────────────────────────────────── M3U ──────────────────────────────────

    private val m3uCache = ConcurrentHashMap<String, List<Pair<Item, String>>>()

    private fun loadM3u(pl: Playlist, mode: Mode): Catalog {
        // The whole file is downloaded and parsed once per uid, and all three modes filter that
        // same parsed list.
        val playlist = m3uCache.getOrPut(pl.uid) { parseM3u(Http.get(pl.url)) }
        val parsed = playlist.filter { it.first.kind == mode }
        val items = parsed.map { it.first }
        // Each category uses the group text as both id and name, in first-seen order.
        val cats = parsed.map { it.second }.distinct().map { Category(it, it) }
        return Catalog(withAll(cats, items), items)
    }

    /**
     * Matches key="value" attributes; keys are lowercased when stored, so TVG-LOGO is found as
     * tvg-logo.
     */
    private val attr = Regex("([\\w-]+)=\"([^\"]*)\"")

    private fun parseM3u(text: String): List<Pair<Item, String>> {
        val out = ArrayList<Pair<Item, String>>()
        // group, name and logo carry state from a #EXTINF line to the next URL line.
        var group = "Sin grupo"
        var name = ""
        var logo = ""
        var count = 0
        for (raw in text.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF", true) -> {
                    val a = HashMap<String, String>()
                    for (m in attr.findAll(line)) a[m.groupValues[1].lowercase()] = m.groupValues[2]
                    // The name is the text after the last comma, so a name that itself contains a
                    // comma keeps only its last part.
                    name = line.substringAfterLast(",").trim()
                    logo = a["tvg-logo"] ?: ""
                    // A blank or missing group-title resets the group to "Sin grupo".
                    group = a["group-title"].takeUnless { it.isNullOrBlank() } ?: "Sin grupo"
                }
                // A #EXTGRP line overrides the group set by the preceding #EXTINF. The group is
                // not reset after a URL, so a URL without its own #EXTINF inherits it.
                line.startsWith("#EXTGRP:", true) -> group = line.substringAfter(":").trim()
                // Any non-empty line that isn't a directive is taken as a stream URL.
                line.isNotEmpty() && !line.startsWith("#") -> {
                    // The kind is inferred from the Xtream-style path segment in the URL.
                    val mode = when {
                        "/movie/" in line -> Mode.MOVIES
                        "/series/" in line -> Mode.SERIES
                        else -> Mode.LIVE
                    }
                    // count makes the ids "m1", "m2"… unique within one parse and supplies the
                    // default name "Canal N".
                    count++
                    out.add(Item("m$count", name.ifBlank { "Canal $count" }, logo, group, line, mode, number = count) to group)
                    // name and logo are cleared so a later URL without its own #EXTINF doesn't
                    // reuse them.
                    name = ""; logo = ""
                }
            }
        }
        return out
    }

    private fun withAll(cats: List<Category>, items: List<Item>): List<Category> {
        val used = items.map { it.categoryId }.toHashSet()
        return listOf(Category("*", "Todos (${items.size})")) + cats.filter { it.id in used }
    }
}
