/*
 * Saves the stack trace of an uncaught crash to a file and shows it once on a later launch.
 * onCreate installs a handler that writes the version, device, time and trace, and showLastCrash
 * reads the file, deletes it and opens a dialog.
 */
package com.calberen.player

import android.app.Application
import java.io.File

class ZihuaApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // The earlier handler is kept and called after the file is written, so the usual crash
        // handling still happens.
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // Zapisuje ślad stosu do pliku, żeby pokazać go przy następnym uruchomieniu.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val sw = java.io.StringWriter()
                e.printStackTrace(java.io.PrintWriter(sw))
                val meta = "v${BuildConfigCompat.versionName(this)} · ${android.os.Build.MANUFACTURER} " +
                    "${android.os.Build.MODEL} · Android ${android.os.Build.VERSION.RELEASE} · " +
                    java.text.SimpleDateFormat("dd/MM HH:mm", java.util.Locale.getDefault())
                        .format(java.util.Date())
                // The trace is cut to 6000 characters, and runCatching keeps a failed write from
                // stopping the earlier handler.
                File(filesDir, CRASH_FILE).writeText(meta + "\n" + sw.toString().take(6000))
            }
            prev?.uncaughtException(t, e)
        }
    }

    companion object {
        private const val CRASH_FILE = "last_crash.txt"

        /**
         * Sprawdza, czy poprzedni crash nie został pokazany. Jeśli jest — wyświetla
         * dialog z treścią i kasuje plik (pokaz raz wystarczy).
         */
        fun showLastCrash(activity: android.app.Activity) {
            val f = File(activity.filesDir, CRASH_FILE)
            if (!f.exists()) return
            val txt = runCatching { f.readText() }.getOrDefault("")
            // The file is deleted before the blank check, so even an empty or unreadable file is
            // removed and no report shows twice.
            f.delete()
            if (txt.isBlank()) return
            // The dialog gets only the first 14 non-blank lines, for example the metadata line and
            // 13 trace lines.
            val short = txt.lines().filter { it.isNotBlank() }.take(14).joinToString("\n")
            androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(R.string.crash_title)
                .setMessage(activity.getString(R.string.crash_msg) + "\n\n" + short)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}
