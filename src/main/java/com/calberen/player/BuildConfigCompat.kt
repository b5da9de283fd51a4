package com.calberen.player

import android.content.Context

/**
 * Reads the app's version name from the package manager, returning "1.0" when the lookup fails or
 * yields null.
 */
object BuildConfigCompat {
    fun versionName(ctx: Context): String =
        runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "1.0"
}
