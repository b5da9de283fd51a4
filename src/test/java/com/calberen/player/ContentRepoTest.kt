/*
 * Checks ContentRepo's catalog rules by pointing a Playlist at a local handler whose answers each
 * test picks. provider maps the request's action parameter, or "m3u" for the playlist file, to a
 * JSON or M3U body, then runs the test block with that Playlist inside runBlocking. The tests
 * cover the featured row and its fallbacks, M3U parsing, Xtream categories and channel numbers,
 * movie and series details, the short EPG and account expiry. Each provider call builds a Playlist
 * with a new uid and stops its server when the block ends.
 */
package com.calberen.player

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 13: the catalog rules, against a test-side provider whose answers each test chooses. */
@RunWith(RobolectricTestRunner::class)
class ContentRepoTest {
    @Before fun reset() = T.reset()

    /** A provider answering each action (and "m3u" for the playlist file) from the map; anything else is []. */
    private fun <R> provider(answers: Map<String, String>, type: String = "xtream", block: suspend (Playlist) -> R): R {
        // The handler answers every request with 200. A URI with no action= and no "m3u" looks up
        // the "" key, which is how accountExpiryOnlyForAccountsThatExpire answers its plain
        // account request. Any action without an answer gets "[]".
        val server = T.serve { uri ->
            val action = Regex("action=(\\w+)").find(uri)?.groupValues?.get(1) ?: if (uri.contains("m3u")) "m3u" else ""
            200 to (answers[action] ?: "[]").toByteArray()
        }
        // The trailing slash is trimmed so that paths appended to pl.url, such as
        // "${pl.url}/live/u/p/5.ts", have a single slash.
        val base = T.url(server).trimEnd('/')
        // The nanoTime suffix gives each Playlist its own uid. m3u playlists point at list.m3u so
        // the handler's "m3u" fallback answers them. "u" and "p" are the user and password that
        // appear in stream URLs.
        val pl = Playlist("t-" + System.nanoTime(), "T", type, if (type == "xtream") base else "$base/list.m3u", "u", "p")
        // The server is stopped in finally, so a failing assertion does not leave it running.
        try { return runBlocking { block(pl) } } finally { server.stop(0) }
    }

    /**
     * added is sent as a string, and an empty icon marks a movie without art.
     */
    private fun vod(id: Int, icon: String, added: Int, cat: String = "1") =
        """{"stream_id":$id,"name":"M$id","stream_icon":"$icon","added":"$added","category_id":"$cat"}"""

    /**
     * All three movies are in category 2. Movie 2 has no icon and is dropped, then added 20 beats
     * 10, which gives [3, 1] in MOVIES mode.
     */
    @Test fun featuredTakesCuratedCategoriesNewestFirstSkippingItemsWithoutArt() = provider(mapOf(
        "get_vod_categories" to """[{"category_id":"1","category_name":"Clásicos"},{"category_id":"2","category_name":"ESTRENÓS"}]""",
        "get_vod_streams" to "[${vod(1, "a.png", 10, "2")},${vod(2, "", 30, "2")},${vod(3, "c.png", 20, "2")}]",
    )) { pl ->
        assertEquals(Mode.MOVIES to listOf("3", "1"), ContentRepo.featured(pl).let { it.first to it.second.map { i -> i.id } })
    }

    @Test fun withoutCuratedCategoriesNewestMoviesOrListOrderReversed() {
        // No categories are answered, so the order falls to added: 30, then 10, then the movie
        // with added 0 last.
        provider(mapOf("get_vod_streams" to "[${vod(1, "a", 10)},${vod(2, "b", 0)},${vod(3, "c", 30)}]")) { pl ->
            assertEquals(listOf("3", "1", "2"), ContentRepo.featured(pl).second.map { it.id })
        }
        // With every added at 0 the list order is reversed: [1, 2] becomes [2, 1].
        provider(mapOf("get_vod_streams" to "[${vod(1, "a", 0)},${vod(2, "b", 0)}]")) { pl ->
            assertEquals(listOf("2", "1"), ContentRepo.featured(pl).second.map { it.id })
        }
    }

    @Test fun featuredFallsBackToSeriesAndElseIsEmpty() {
        // The only movie lacks an icon, so the featured row switches to SERIES and takes series 9.
        provider(mapOf("get_vod_streams" to "[${vod(1, "", 5)}]",
            "get_series" to """[{"series_id":"9","name":"S","cover":"s.png","category_id":"1"}]""")) { pl ->
            assertEquals(Mode.SERIES to listOf("9"), ContentRepo.featured(pl).let { it.first to it.second.map { i -> i.id } })
        }
        // Every action answers "[]", and the result is MOVIES with no items rather than an error.
        provider(emptyMap()) { pl -> assertEquals(Mode.MOVIES to emptyList<Item>(), ContentRepo.featured(pl)) }
    }

    @Test fun m3uGroupsLogosKindsAndDefaultNames() = provider(mapOf("m3u" to """
        #EXTM3U
        #EXTINF:-1 tvg-logo="l.png" group-title="Noticias",Canal, Uno
        http://x/live/u/p/1.ts
        #EXTINF:-1 TVG-LOGO="m.png",Peli
        #EXTGRP:Cine
        http://x/movie/u/p/2.mp4
        http://x/series/u/p/3.mp4
        #EXTINF:-1 group-title="",
        http://x/4.ts
    """.trimIndent()), type = "m3u") { pl ->
        val live = ContentRepo.load(pl, Mode.LIVE)
        assertEquals(listOf("Todos (2)", "Noticias", "Sin grupo"), live.categories.map { it.name })
        // The name is the text after the last comma, so "Canal, Uno" gives "Uno". An empty name
        // becomes "Canal" plus the entry's position, here 4, with an empty icon.
        assertEquals(listOf("Uno" to "l.png", "Canal 4" to ""), live.items.map { it.name to it.icon })
        val movie = ContentRepo.load(pl, Mode.MOVIES).items.single()
        // The attribute name is matched regardless of case (TVG-LOGO), #EXTGRP sets the group, and
        // the group name itself is the categoryId.
        assertEquals(listOf("Peli", "m.png", "Cine"), listOf(movie.name, movie.icon, movie.categoryId))
        // The bare series URL has no #EXTINF, so it is named by position 3 and keeps the last
        // #EXTGRP, "Cine".
        assertEquals(listOf("Canal 3" to "Cine"), ContentRepo.load(pl, Mode.SERIES).items.map { it.name to it.categoryId })
    }

    @Test fun xtreamCatalogKeepsOnlyUsedCategoriesAndNumbersChannels() = provider(mapOf(
        "get_live_categories" to """[{"category_id":"1","category_name":"A"},{"category_id":"2","category_name":"Vacía"}]""",
        "get_live_streams" to """[{"stream_id":5,"name":"C","category_id":"1","num":7},{"stream_id":6,"name":"D","category_id":"1"}]""",
    )) { pl ->
        val c = ContentRepo.load(pl, Mode.LIVE)
        assertEquals(listOf("Todos (2)", "A"), c.categories.map { it.name })
        // A stream's num is kept (7), and a stream without num takes its 1-based position (2).
        assertEquals(listOf(7, 2), c.items.map { it.number })
        assertEquals("${pl.url}/live/u/p/5.ts", c.items[0].url)
    }

    @Test fun vodInfoRatingDurationYearAndFallbacks() {
        val item = Item("7", "Película (1999)", "icon.png", "1", null, Mode.MOVIES, 100)
        provider(mapOf("get_vod_info" to """{"info":{"name":"Peli","rating":"7,8","duration_secs":"5400",
            "releasedate":"2019-05-01","backdrop_path":["x","http://b.png"]},"movie_data":{"added":"200"}}""")) { pl ->
            val d = ContentRepo.vodInfo(pl, item)
            // The title comes from info.name and the poster from the item's icon. The backdrop is
            // the http entry of backdrop_path, skipping "x". The year is the first part of
            // releasedate, and 5400 s renders as "1h 30m".
            assertEquals(listOf("Peli", "icon.png", "http://b.png", "2019", "1h 30m"), listOf(d.title, d.poster, d.backdrop, d.year, d.duration))
            // A comma decimal is accepted and the 10-point rating is halved: 7,8 gives 3.9.
            assertEquals(3.9, d.rating5, 0.001)
            // movie_data.added (200) is read as the added time.
            assertEquals(200L, d.added)
        }
        provider(mapOf("get_vod_info" to """{"info":{"rating_5based":"4.5","duration_secs":"2700","duration":"x"}}""")) { pl ->
            val d = ContentRepo.vodInfo(pl, item)
            // Without info.name the item's own name is kept, and its "(1999)" gives the year. 2700
            // s, under an hour, renders as "45 min", and the unparsable duration "x" is not used.
            assertEquals(listOf("Película (1999)", "1999", "45 min"), listOf(d.title, d.year, d.duration))
            // rating_5based is taken as it is, with no halving.
            assertEquals(4.5, d.rating5, 0.001)
        }
    }

    @Test fun seriesEpisodesAsObjectOrArray() {
        val item = Item("9", "Serie", "cover.png", "1", null, Mode.SERIES)
        provider(mapOf("get_series_info" to """{"info":{},"episodes":{"10":[{"id":"c"}],"2":[{"id":"a","episode_num":"4","title":"Hola",
            "info":{"movie_image":"e.png"}},{"id":"b"}],"3":[]}}""")) { pl ->
            val seasons = ContentRepo.seriesInfo(pl, item).second
            // Season keys are ordered as numbers, 2 before 10, and the empty season 3 is dropped.
            assertEquals(listOf("2", "10"), seasons.map { it.first })
            // episode_num and title give "E4 · Hola" with the episode's own image. The second
            // episode falls back to its position ("E2 · Episodio 2") and to the series cover.
            assertEquals(listOf("E4 · Hola" to "e.png", "E2 · Episodio 2" to "cover.png"), seasons[0].second.map { it.name to it.icon })
            // Episode URLs use the episode id under /series/ with the playlist's user and
            // password.
            assertEquals("${pl.url}/series/u/p/a.mp4", seasons[0].second[0].url)
        }
        // An array of seasons is numbered by position, starting from 1.
        provider(mapOf("get_series_info" to """{"episodes":[[{"id":"a"}],[{"id":"b"}]]}""")) { pl ->
            assertEquals(listOf("1", "2"), ContentRepo.seriesInfo(pl, item).second.map { it.first })
        }
    }

    @Test fun shortEpgDropsEndedProgrammesAndDecodesBase64() {
        // Times are set relative to the current second, so the ended, current and future
        // programmes keep those roles whenever the test runs.
        val now = System.currentTimeMillis() / 1000
        // Titles are sent Base64-encoded and must come back decoded.
        fun e(t: String, s: Long, d: Long) = """{"title":"${android.util.Base64.encodeToString(t.toByteArray(), 2)}","description":"",
            "start_timestamp":"${now + s}","stop_timestamp":"${now + d}"}"""
        // "Ayer" ended 600 s ago and is dropped. "Ahora", which started 60 s ago, comes before
        // "Luego" even though it is listed last.
        provider(mapOf("get_short_epg" to """{"epg_listings":[${e("Luego", 600, 1200)},${e("Ayer", -1200, -600)},${e("Ahora", -60, 600)}]}""")) { pl ->
            assertEquals(listOf("Ahora", "Luego"), ContentRepo.shortEpg(pl, "1").map { it.title })
        }
    }

    @Test fun accountExpiryOnlyForAccountsThatExpire() {
        // The plain account request has no action, so the "" key answers it, and the string
        // exp_date becomes a Long.
        provider(mapOf("" to """{"user_info":{"exp_date":"1800000000"}}""")) { pl -> assertEquals(1800000000L, ContentRepo.accountExpiry(pl)) }
        // A null exp_date gives null, the case of an account that does not expire.
        provider(mapOf("" to """{"user_info":{"exp_date":null}}""")) { pl -> assertNull(ContentRepo.accountExpiry(pl)) }
    }
}
