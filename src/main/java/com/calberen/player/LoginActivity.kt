/*
 * Adds an Xtream account by hand. The server is one of the panel's DNS entries or, as the last
 * choice, "other server" with a typed URL (the only way when the panel has no DNS). The account is
 * checked with ContentRepo.checkLogin before it is saved, selected and Home opens.
 */
package com.calberen.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class LoginActivity : BaseActivity() {

    /**
     * The panel's DNS entries; spinner positions below dns.size pick one, and position dns.size is
     * "other server".
     */
    private var dns: List<DnsEntry> = emptyList()
    private lateinit var server: Spinner
    private lateinit var otherServer: EditText
    private lateinit var error: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        Store.ensure(this)
        dns = Store.getPanel()?.dns ?: emptyList()
        server = findViewById(R.id.server)
        otherServer = findViewById(R.id.otherServer)
        error = findViewById(R.id.error)

        // Example: with two entries the spinner holds them at positions 0 and 1 and "other server"
        // at 2, where chosenDns gets null from getOrNull.
        server.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            dns.map { it.name } + getString(R.string.other_server))
        // With no entries the spinner is hidden, its only position is "other server", and the
        // typed URL field is shown instead.
        server.show(dns.isNotEmpty())
        server.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) =
                otherServer.show(chosenDns() == null)
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        otherServer.show(dns.isEmpty())
        findViewById<View>(R.id.btnEnter).setOnClickListener { enter() }
    }

    /** The chosen DNS entry, or null for "other server". */
    private fun chosenDns(): DnsEntry? = dns.getOrNull(server.selectedItemPosition)

    private fun enter() {
        val d = chosenDns()
        val url = (d?.url ?: otherServer.text.toString()).trim().trimEnd('/')
        val user = findViewById<EditText>(R.id.user).text.toString().trim()
        val pass = findViewById<EditText>(R.id.pass).text.toString().trim()
        // A blank URL is reported before the credentials are checked.
        if (url.isEmpty()) return showError(getString(R.string.fill_all))
        if (user.isEmpty() || pass.isEmpty()) return showError(getString(R.string.fill_user_pass))

        // The uid comes from the current time in milliseconds; the name is the DNS entry's, else
        // the typed URL's host, else the URL itself; dnsId 0 marks a typed server.
        val pl = Playlist(
            uid = "manual-" + System.currentTimeMillis(),
            name = d?.name ?: (Uri.parse(url).host ?: url),
            type = "xtream", url = url, username = user, password = pass,
            dnsId = d?.id ?: 0,
        )
        error.show(false)
        // Disabled while the check runs so a second press cannot start another; it is enabled
        // again whatever the result.
        findViewById<View>(R.id.btnEnter).isEnabled = false
        lifecycleScope.launch {
            val reason = ContentRepo.checkLogin(pl)
            findViewById<View>(R.id.btnEnter).isEnabled = true
            // checkLogin gives null when the login works, else the reason shown in the error.
            if (reason != null) return@launch showError(getString(R.string.login_failed, reason))
            Store.addManual(this@LoginActivity, pl)
            Store.select(this@LoginActivity, pl)
            // Starting Home in a new, cleared task leaves no earlier screen to go back to.
            startActivity(Intent(this@LoginActivity, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
    }

    private fun showError(text: String) {
        error.text = text
        error.show(true)
    }
}
