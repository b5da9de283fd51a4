/*
 * Decides where the app goes at launch. It asks PanelApi for the device state and sends
 * invalid-key, failed, blocked or expired devices to activation with a message. Otherwise it may
 * show a timed splash ad, then opens home if any playlist is stored, or activation if none. Every
 * exit goes through route or openActivation, which share the routed flag so that only the first
 * caller starts an activity and finishes.
 */
package com.calberen.player

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : BaseActivity() {
    private var adJob: Job? = null
    /**
     * The countdown, the skip click and key presses can all call route, so this flag keeps
     * navigation to a single run.
     */
    private var routed = false
    private var showingAd = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        findViewById<TextView>(R.id.status).text = getString(R.string.connecting)
        lifecycleScope.launch {
            when (val r = PanelApi.init(this@SplashActivity)) {
                is InitResult.InvalidKey -> openActivation(getString(R.string.invalid_key))
                is InitResult.Error -> openActivation(r.message)
                is InitResult.Ok -> {
                    ContentRepo.clear()
                    val d = r.data
                    when {
                        d.status == "blocked" -> openActivation(getString(R.string.device_blocked))
                        d.status == "expired" -> openActivation(getString(R.string.device_expired))
                        // The ad is shown only when there is at least one URL and a positive
                        // duration, and one URL is picked at random.
                        d.splash.isNotEmpty() && d.splashSeconds > 0 -> showAd(d.splash.random(), d.splashSeconds)
                        else -> route()
                    }
                }
            }
        }
    }

    private fun showAd(url: String, seconds: Int) {
        showingAd = true
        val ad = findViewById<ImageView>(R.id.splashAd)
        val skip = findViewById<TextView>(R.id.skip)
        ad.show(true)
        skip.show(true)
        ad.loadUrl(url, R.drawable.transparent)
        skip.setOnClickListener { route() }
        skip.requestFocus()
        // With seconds = 3, the label shows 3, 2 and 1 about a second apart, then route runs. An
        // earlier skip cancels this job through route.
        adJob = lifecycleScope.launch {
            var left = seconds
            while (left > 0) {
                skip.text = getString(R.string.skip_in, left)
                delay(1000)
                left--
            }
            route()
        }
    }

    // While the ad is showing, OK, Enter and Back all skip it.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (showingAd && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_BACK)) {
            route()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun route() {
        if (routed) return
        routed = true
        adJob?.cancel()
        // The destination is decided when routing happens, not when the panel answered.
        val next = if (Store.allPlaylists(this).isNotEmpty()) HomeActivity::class.java else ActivationActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }

    private fun openActivation(message: String) {
        // This uses the same flag as route, so whichever of the two runs first wins.
        if (routed) return
        routed = true
        startActivity(Intent(this, ActivationActivity::class.java).putExtra("msg", message))
        finish()
    }
}
