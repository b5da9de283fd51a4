/*
 * Asks the device panel (its URL is the manifest's "panel_url" meta-data) whether this device may
 * run, sending the device's MAC and key. An answer is parsed and kept with Store.savePanel; a
 * refusal (HTTP 401 or 403) is an invalid key; when the panel can't be reached the panel saved
 * from an earlier answer is used, else the error is reported.
 */
package com.calberen.player

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

sealed class InitResult {
    object InvalidKey : InitResult()
    data class Error(val message: String) : InitResult()
    data class Ok(val data: PanelData) : InitResult()
}

object PanelApi {

    private fun panelUrl(ctx: Context): String =
        ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("panel_url").orEmpty()

    suspend fun init(ctx: Context): InitResult = withContext(Dispatchers.IO) {
        val (mac, key) = Store.deviceId(ctx)
        try {
            val url = Uri.parse(panelUrl(ctx)).buildUpon()
                .appendQueryParameter("mac", mac)
                .appendQueryParameter("key", key)
                .appendQueryParameter("version", BuildConfigCompat.versionName(ctx))
                .build().toString()
            Http.client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (resp.code == 401 || resp.code == 403) return@withContext InitResult.InvalidKey
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                val raw = JSONObject(resp.body?.string().orEmpty())
                val data = PanelData.parse(raw)
                Store.savePanel(ctx, raw, data)
                InitResult.Ok(data)
            }
        } catch (e: Exception) {
            Store.ensure(ctx)
            Store.getPanel()?.let { InitResult.Ok(it) }
                ?: InitResult.Error("No se pudo conectar con el servidor: ${e.message ?: e.javaClass.simpleName}")
        }
    }
}
