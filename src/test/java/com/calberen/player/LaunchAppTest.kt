/*
 * Starts the activity named by the package's launch intent, passing that intent, follows it to the
 * screen it reaches and prints the texts found there. After T.reset the launch ends on
 * ActivationActivity showing the invalid_key message. The decor view is drawn into an ARGB_8888
 * bitmap under Robolectric's native graphics mode and written to target/screenshot-launch.png
 * before the assertions, so the picture exists even when they fail.
 */
package com.calberen.player

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app the way the launcher does, against the stand-ins; prints the screen it reaches and saves a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchAppTest {
    @Before fun reset() = T.reset()

    @Test fun launcherReachesActivationWithInvalidKey() {
        val launch = T.ctx.packageManager.getLaunchIntentForPackage(T.ctx.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val splash = T.start(Class.forName(launch.component!!.className) as Class<android.app.Activity>, launch)
        val screen = T.follow(splash)
        val root = screen.window.decorView
        println("reached: ${screen.javaClass.simpleName}\n  " + T.texts(root).joinToString("\n  "))
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target").mkdirs()
        FileOutputStream(File("target/screenshot-launch.png")).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(ActivationActivity::class.java, screen.javaClass)
        assertTrue(T.texts(root).contains(screen.getString(R.string.invalid_key)))
    }
}
