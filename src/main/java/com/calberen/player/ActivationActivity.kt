/*
 * Shown when the device may not run yet or has no playlist: the device's MAC and key to register
 * on the panel, the reason it was sent here (extra "msg"), the support text and the version.
 * Retry starts over through SplashActivity; the Xtream login is offered when manual lists are
 * allowed.
 */
package com.calberen.player

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

class ActivationActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)

        val (mac, key) = Store.deviceId(this)
        findViewById<TextView>(R.id.mac).text = mac
        findViewById<TextView>(R.id.key).text = key
        val msg = intent.getStringExtra("msg").orEmpty()
        findViewById<TextView>(R.id.message).apply { text = msg; show(msg.isNotBlank()) }
        findViewById<TextView>(R.id.support).text =
            Store.getPanel()?.supportText.orEmpty().ifBlank { getString(R.string.default_support) }
        findViewById<TextView>(R.id.version).text =
            getString(R.string.version_label, BuildConfigCompat.versionName(this))

        findViewById<View>(R.id.btnRetry).setOnClickListener {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
        val login = findViewById<View>(R.id.btnLogin)
        login.show(Store.allowManual(this))
        login.setOnClickListener { startActivity(Intent(this, LoginActivity::class.java)) }
        findViewById<View>(R.id.btnRetry).requestFocus()
    }
}
