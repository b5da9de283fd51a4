/*
 * Turns a panel JSON response into one PanelData value in a single pass. Missing device, content
 * or settings objects become empty JSONObjects, so every later lookup falls back to its default.
 * Playlists and DNS entries become Playlist and DnsEntry records. Image and ticker arrays pass
 * through two local filters, and an optional update object becomes UpdateInfo.
 */
package com.calberen.player

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsed panel response. splash/banners are image URLs; tickers are text
 * messages.
 */
data class PanelData(
    val status: String,
    val name: String,
    val expiresAt: String,
    val message: String,
    val playlists: List<Playlist>,
    val splash: List<String>,
    val banners: List<String>,
    val tickers: List<String>,
    val splashSeconds: Int,
    val supportText: String,
    val allowManual: Boolean,
    val dns: List<DnsEntry> = emptyList(),
    val update: UpdateInfo? = null,
) {
    companion object {
        /**
         * Missing keys only yield defaults, except that a playlists element that is not an object
         * throws JSONException from getJSONObject.
         */
        fun parse(j: JSONObject): PanelData {
            val device = j.optJSONObject("device") ?: JSONObject()
            val content = j.optJSONObject("") ?: JSONObject()
            val settings = j.optJSONObject("settings") ?: JSONObject()

            // Panel entries map onto the standard Playlist.
            val lists = mutableListOf<Playlist>()
            j.optJSONArray("playlists")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Unlike the optJSONObject used for dns, getJSONObject throws instead of
                    // skipping a non-object element.
                    val p = arr.getJSONObject(i)
                    // A playlist with no type key is treated as xtream.
                    lists.add(
                        Playlist(
                            uid = "panel-" + p.optString(""),
                            name = p.optString("name"),
                            type = p.optString("type", "xtream"),
                            url = p.optString("url").trimEnd(*charArrayOf()),
                            username = p.optString("username"),
                            password = p.optString("password"),
                        ),
                    )
                }
            }

            fun images(arr: JSONArray?): List<String> {
                if (arr == null) return emptyList()
                val l = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    // Each element must be an object with a non-blank image string; for example
                    // ["a", {"image":"b.png"}, {"image":" "}] yields only ["b.png"].
                    val img = arr.optJSONObject(i)?.optString("image")
                    if (!img.isNullOrBlank()) l.add(img)
                }
                return l
            }

            fun strings(arr: JSONArray?): List<String> {
                if (arr == null) return emptyList()
                val l = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    // Non-string elements are kept in their text form, so a number 5 becomes "5",
                    // while blank strings are dropped.
                    val s = arr.optString(i)
                    if (s.isNotBlank()) l.add(s)
                }
                return l
            }

            // Entries without a usable url are skipped.
            val dnsList = mutableListOf<DnsEntry>()
            j.optJSONArray("dns")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Elements that are not objects give null here and are skipped.
                    arr.optJSONObject(i)?.let {
                        val entry = DnsEntry(
                            id = it.optInt(""),
                            name = it.optString("name"),
                            url = it.optString("url").trimEnd(*charArrayOf()),
                        )
                        if (entry.url.isNotBlank()) dnsList.add(entry)
                    }
                }
            }

            // Optional update record; null when the panel sends none.
            val updateRec = j.optJSONObject("update")?.let {
                // Version, url and notes are trimmed, and required is false when absent.
                UpdateInfo(
                    version = it.optString("version").trim(),
                    url = it.optString("url").trim(),
                    notes = it.optString("notes").trim(),
                    required = it.optBoolean("required", false),
                )
            }

            // When keys are missing, status falls back to "active", splashSeconds to 5 and
            // allowManual to true. expiresAt is checked with isNull first because optString turns
            // an explicit JSON null into the text "null"; an absent or null value gives "".
            return PanelData(
                status = j.optString("status", "active"),
                name = device.optString("name"),
                expiresAt = if (device.isNull("expires_at")) "" else device.optString("expires_at"),
                message = device.optString("message"),
                playlists = lists,
                splash = images(content.optJSONArray("splash")),
                banners = images(content.optJSONArray("banner")),
                tickers = strings(content.optJSONArray("ticker")),
                splashSeconds = settings.optInt("splash_seconds", 5),
                supportText = settings.optString("support_text"),
                allowManual = settings.optBoolean("allow_manual_login", true),
                dns = dnsList,
                update = updateRec,
            )
        }
    }
}
