package com.calberen.player

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleCoroutineScope
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Auto-actualización desde el propio panel: avisa de la versión nueva,
 * baja el APK con barra de avance y lanza el instalador.
 */
object Updater {

    private var askedVersion: String? = null

    // Mientras no se conceda "Instalar apps" el APK se conserva aquí; al
    // concederlo se reanuda la instalación (ver resumePendingInstall).
    private var pendingFile: File? = null

    /** Compara "versiones" tipo 1.4.2 vs 1.4.0. */
    fun isNewer(v1: String, v2: String): Boolean {
        val a = v1.split(".").map { it.trim().toIntOrNull() ?: 0 }
        val b = v2.split(".").map { it.trim().toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    /**
     * Si el panel anuncia una versión nueva, ofrece bajarla.
     * [manual] = true cuando lo pide el usuario (avisa también si ya está
     * al día). En automático se pregunta una vez por versión (salvo
     * obligatoria).
     */
    fun check(activity: Activity, scope: LifecycleCoroutineScope, manual: Boolean = false) {
        val info = Store.getPanel()?.update
        val current = BuildConfigCompat.versionName(activity)

        if (info == null || info.version.isBlank() || info.url.isBlank() || !isNewer(info.version, current)) {
            if (manual) toast(activity, activity.getString(R.string.up_to_date, current))
            return
        }
        if (!manual && !info.required && askedVersion == info.version) return
        askedVersion = info.version

        val msg = buildString {
            append(activity.getString(R.string.update_msg, info.version, current))
            if (info.notes.isNotBlank()) { append("\n\n"); append(info.notes) }
        }
        val b = AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setMessage(msg)
            .setCancelable(!info.required)
            .setPositiveButton(R.string.update_now) { _, _ ->
                download(activity, scope, withVersion(info.url, info.version), info.required)
            }
        if (!info.required) b.setNegativeButton(R.string.later, null)
        b.show()
    }

    /** Añade el parámetro v=<versión> a la URL. */
    private fun withVersion(url: String, version: String): String =
        url + (if (url.contains("?")) "&" else "?") + "v=" + Uri.encode(version)

    /** Descarga en segundo plano con barra de avance y al final instala. */
    private fun download(activity: Activity, scope: LifecycleCoroutineScope, url: String, required: Boolean) {
        val pad = (24 * activity.resources.displayMetrics.density).toInt()

        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            isIndeterminate = true
        }
        val pctText = TextView(activity).apply {
            text = activity.getString(R.string.downloading)
            gravity = Gravity.CENTER
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(pctText)
            addView(bar)
        }
        val dlg = AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setView(content)
            .setCancelable(false)
            .show()

        scope.launch {
            try {
                val file = withContext(Dispatchers.IO) {
                    fetch(activity, url) { p ->
                        activity.runOnUiThread {
                            bar.isIndeterminate = p < 0
                            if (p >= 0) {
                                bar.progress = p
                                pctText.text = activity.getString(R.string.downloading_pct, p)
                            }
                        }
                    }
                }
                dlg.dismiss()
                pendingFile = file   // por si cae al permiso de "Instalar apps"
                install(activity, file)
            } catch (e: CancellationException) {
                throw e   // la pantalla se cerró: no queda dónde avisar
            } catch (e: Exception) {
                dlg.dismiss()
                val b2 = AlertDialog.Builder(activity)
                    .setTitle(R.string.update_title)
                    .setMessage(
                        activity.getString(
                            R.string.update_failed,
                            e.message ?: e.javaClass.simpleName
                        )
                    )
                    .setCancelable(!required)
                    .setPositiveButton(R.string.retry) { _, _ -> download(activity, scope, url, required) }
                if (!required) b2.setNegativeButton(R.string.later, null)
                b2.show()
            }
        }
    }

    /**
     * Carpeta "updates" dentro del caché (el externo, si existe, antes de Android 7).
     */
    private fun updateDir(activity: Activity): File {
        val base = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) activity.cacheDir
                   else (activity.externalCacheDir ?: activity.cacheDir)
        return File(base, "updates").apply { mkdirs() }
    }

    /**
     * Baja el APK a un archivo fijo e informa el avance en % (-1 si no se
     * conoce el tamaño). Si el archivo resulta demasiado pequeño, falla.
     */
    private fun fetch(activity: Activity, url: String, onProgress: (Int) -> Unit): File {
        val file = File(updateDir(activity), "calberen-update.apk")

        val req = Request.Builder().url(url)
            .header("User-Agent", "CalbeRen/1.0")
            .build()
        Http.client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("El servidor respondió ${resp.code}")
            val body = resp.body ?: throw IOException("Respuesta vacía")
            val total = body.contentLength()
            body.byteStream().use { input ->
                FileOutputStream(file).use { output ->
                    val buf = ByteArray(65536)
                    var done = 0L
                    var last = -2
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        val pct = if (total > 0) (done * 100 / total).toInt() else -1
                        if (pct != last) { last = pct; onProgress(pct) }
                    }
                }
            }
        }

        if (file.length() < 100_000) {
            throw IOException("El archivo descargado no parece un APK")
        }
        file.setReadable(true, false)
        return file
    }

    fun install(activity: Activity, file: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            // Sin permiso se manda a Ajustes; el APK queda en pendingFile y al
            // volver con el permiso se instala solo (ver resumePendingInstall).
            AlertDialog.Builder(activity)
                .setTitle(R.string.update_title)
                .setMessage(R.string.allow_install_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.open_settings) { _, _ ->
                    activity.startActivity(Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}")
                    ))
                }
                .show()
            return
        }

        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
        else Uri.fromFile(file)

        pendingFile = null
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }

    /**
     * Si se tenía un APK esperando y ya se concedió "Instalar apps", se
     * reanuda la instalación sola, sin pedir volver a tocar «Actualizar».
     */
    fun resumePendingInstall(activity: Activity) {
        val f = pendingFile ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) return
        if (f.exists()) {
            pendingFile = null
            install(activity, f)
        }
    }
}
