package com.calberen.player

import org.json.JSONObject

/**
 * Holds one playlist's connection details, with equality and copy over all seven fields.
 */
data class Playlist(
    val uid: String,
    val name: String,
    val type: String,
    val url: String,
    val username: String,
    val password: String,
    val dnsId: Int = 0   // id serveur DNS
) {
    val isXtream get() = type == "xtream"
    val isManual get() = uid.startsWith("manual-")

    /**
     * Writes the same keys that fromJson reads, storing dnsId under "dns_id".
     */
    fun toJson() = JSONObject()
        .put("uid", uid)
        .put("name", name)
        .put("type", type)
        .put("url", url)
        .put("username", username)
        .put("password", password)
        .put("dns_id", dnsId)

    companion object {
        fun fromJson(o: JSONObject) = Playlist(
            uid      = o.optString("uid"),
            name     = o.optString("name"),
            type     = o.optString("type", "xtream"),
            url      = o.optString("url").trimEnd('/'),
            username = o.optString("username"),
            password = o.optString("password"),
            dnsId    = o.optInt("dns_id", 0)
        )
    }
}
