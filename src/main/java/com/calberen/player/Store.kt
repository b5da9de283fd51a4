/*
 * Keeps process-wide state and on-disk settings for the player in one private SharedPreferences
 * file, with most values stored as JSON text. The panel object lives in memory and is also cached
 * as raw JSON. ensure() reloads that cache lazily before playlist lookups. Manual playlists are
 * merged with the panel's playlists. Recents, favorites and featured lists are stored under keys
 * suffixed with a playlist uid, so each playlist keeps its own lists.
 */
package com.calberen.player

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Almacén global: datos del panel (compartido en memoria del proceso),
 *  cache offline, playlists manuales, recientes/favoritos/guardados, identidad. */
object Store {
    private var panel: PanelData? = null
    fun getPanel() = panel
    fun setPanel(panel: PanelData?) { this.panel = panel }

    /**
     * Uses the application context so the same preferences file is reached from any caller.
     */
    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("calberen", Context.MODE_PRIVATE)

    // ----- identidad de dispositivo (se deriva del ANDROID_ID, sin permisos) -----
    fun deviceId(ctx: Context): Pair<String, String> {
        val p = prefs(ctx)
        val mac = p.getString("mac", null)
        val key = p.getString("key", null)
        if (mac != null && key != null) return mac to key
        // A blank ANDROID_ID, or the one fixed value excluded here, falls back to a random UUID;
        // that result only stays stable because it is saved below.
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() && it != "9774d56d682e549c" }
            ?: UUID.randomUUID().toString()  // fallback si no hay ANDROID_ID válido
        val d = MessageDigest.getInstance("SHA-256").digest("calberen-$androidId".toByteArray())
        // Takes the first six hash bytes as uppercase hex pairs joined by colons, for example
        // 3A:0F:B2:7C:01:E9.
        val macStr = (0 until 6).joinToString(":") { "%02X".format(d[it].toInt() and 0xFF) }
        // Packs bytes 6–8 into a 24-bit number and maps it into 100000..999999; for bytes 01,02,03
        // that is 66051 % 900000 + 100000 = 166051.
        val keyNum = ((d[6].toInt() and 0xFF) shl 16 or (d[7].toInt() and 0xFF shl 8) or
                (d[8].toInt() and 0xFF)) % 900000 + 100000
        p.edit().putString("mac", macStr).putString("key", keyNum.toString()).apply()
        return macStr to keyNum.toString()
    }

    // ----- panel / cache offline -----
    fun savePanel(ctx: Context, raw: JSONObject, data: PanelData) {
        panel = data
        prefs(ctx).edit().putString("panel_cache", raw.toString()).apply()
    }
    /**
     * Does nothing if a panel is already in memory. If the cached JSON is missing or fails to
     * parse, the panel stays null.
     */
    fun ensure(ctx: Context) {
        if (panel != null) return
        val raw = prefs(ctx).getString("panel_cache", null) ?: return
        panel = runCatching { PanelData.parse(JSONObject(raw)) }.getOrNull()
    }

    // ----- playlists manuales -----
    fun allowManual(ctx: Context): Boolean { ensure(ctx); return panel?.allowManual ?: true }
    fun manualPlaylists(ctx: Context): List<Playlist> {
        val raw = prefs(ctx).getString("manual", "[]") ?: "[]"
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        return (0 until arr.length()).map { Playlist.fromJson(arr.getJSONObject(it)) }
    }
    fun addManual(ctx: Context, pl: Playlist) {
        // Removes any existing entry with the same username and either the same url or the same
        // positive dnsId, then appends the new one at the end.
        val cur = manualPlaylists(ctx).filter {
            !(it.username == pl.username && (it.url == pl.url || (pl.dnsId > 0 && it.dnsId == pl.dnsId)))
        }
        saveManual(ctx, cur + pl)
    }
    fun clearManual(ctx: Context) = saveManual(ctx, emptyList())
    private fun saveManual(ctx: Context, list: List<Playlist>) {
        val arr = JSONArray(); list.forEach { arr.put(it.toJson()) }
        prefs(ctx).edit().putString("manual", arr.toString()).apply()
    }

    /** Lista activa = playlists del panel + manuales (si el panel lo permite). */
    fun allPlaylists(ctx: Context): List<Playlist> {
        ensure(ctx)
        val dns = panel?.dns ?: emptyList()
        val panelPls = panel?.playlists ?: emptyList()
        val manual = if (allowManual(ctx)) manualPlaylists(ctx).map { m ->
            // si referencia un DNS del panel, usar la URL vigente del panel
            val d = dns.firstOrNull { it.id == m.dnsId && m.dnsId > 0 }
            if (d != null) m.copy(url = d.url) else m
        } else emptyList()
        return panelPls + manual
    }
    fun current(ctx: Context): Playlist? {
        val all = allPlaylists(ctx)
        val sel = prefs(ctx).getString("selected", null)
        // Falls back to the first playlist when the saved uid is gone, and returns null when there
        // are none.
        return all.firstOrNull { it.uid == sel } ?: all.firstOrNull()
    }
    fun select(ctx: Context, pl: Playlist) {
        prefs(ctx).edit().putString("selected", pl.uid).apply()
    }

    // ----- recientes / favoritos / guardados (por playlist) -----
    private fun ids(ctx: Context, key: String): List<String> {
        // Corrupt or missing JSON yields an empty list.
        val arr = runCatching { JSONArray(prefs(ctx).getString(key, "[]")) }.getOrDefault(JSONArray())
        return (0 until arr.length()).map { arr.optString(it) }
    }
    private fun saveIds(ctx: Context, key: String, list: List<String>) {
        val arr = JSONArray(); list.forEach { arr.put(it) }
        prefs(ctx).edit().putString(key, arr.toString()).apply()
    }

    fun recent(ctx: Context, uid: String) = ids(ctx, "recent_$uid")
    fun addRecent(ctx: Context, uid: String, id: String) {
        // Moves id to the front without duplicates and keeps at most 30, so re-adding an existing
        // id only reorders the list.
        saveIds(ctx, "recent_$uid", (listOf(id) + recent(ctx, uid).filter { it != id }).take(30))
    }

    /**
     * An empty kind keeps the original "fav_<uid>" key, so older untyped favorites stay readable.
     */
    private fun favKey(uid: String, kind: String) =
        if (kind.isEmpty()) "fav_$uid" else "fav_${kind}_$uid"
    fun favorites(ctx: Context, uid: String, kind: String = "") = ids(ctx, favKey(uid, kind))
    /** Alterna favorito; devuelve true si quedó marcado. */
    fun toggleFavorite(ctx: Context, uid: String, id: String, kind: String = ""): Boolean {
        val key = favKey(uid, kind)
        val cur = ids(ctx, key)
        return if (cur.contains(id)) { saveIds(ctx, key, cur - id); false }
        else { saveIds(ctx, key, cur + id); true }
    }

    // Lista destacada de la playlist junto con su modo.
    fun saveFeatured(ctx: Context, uid: String, mode: Mode, items: List<Item>) {
        // A null url is stored as "", and loadFeatured turns a blank url back into null.
        val arr = JSONArray()
        items.forEach { i ->
            arr.put(JSONObject().put("id", i.id).put("name", i.name).put("icon", i.icon)
                .put("cat", i.categoryId).put("url", i.url ?: "").put("added", i.added))
        }
        prefs(ctx).edit().putString("featured_$uid",
            JSONObject().put("mode", mode.name).put("items", arr).toString()).apply()
    }

    fun loadFeatured(ctx: Context, uid: String): Pair<Mode, List<Item>>? {
        return runCatching {
            // This return exits loadFeatured with null when nothing is saved. An unknown mode name
            // or bad JSON also yields null via runCatching.
            val raw = prefs(ctx).getString("featured_$uid", null) ?: return null
            val o = JSONObject(raw)
            val m = Mode.valueOf(o.optString("mode", "MOVIES"))
            val arr = o.optJSONArray("items") ?: JSONArray()
            m to (0 until arr.length()).map { j ->
                val i = arr.getJSONObject(j)
                // Every item gets the list's saved mode, not a mode of its own.
                Item(i.optString("id"), i.optString("name"), i.optString("icon"),
                    i.optString("cat"), i.optString("url").ifBlank { null }, m, i.optLong("added"))
            }
        }.getOrNull()
    }
}
