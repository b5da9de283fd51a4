package com.calberen.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared helpers: the stand-ins' addresses, a clean app state, waiting on work off the main looper. */
object T {
    const val XTREAM = "http://127.0.0.1:8090"
    val ctx get() = RuntimeEnvironment.getApplication()
    fun demo(uid: String = "manual-demo") = Playlist(uid, "Demo", "xtream", XTREAM, "demo", "demo123")
    fun m3u() = Playlist("panel-m3u", "Lista M3U", "m3u", "$XTREAM/get.php?username=demo&password=demo123", "", "")

    /** Forgets what an earlier test left in the process-wide singletons. */
    fun reset() {
        Store.setPanel(null)
        ContentRepo.clear()
        Store.prefs(ctx).edit().clear().commit()
    }

    fun setPanelUrl(url: String) {
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName)
            .applicationInfo!!.metaData.putString("panel_url", url)
    }

    /** State as after an earlier panel answer: the panel check was passed then. */
    fun savePanel(json: String) {
        val raw = JSONObject(json)
        Store.savePanel(ctx, raw, PanelData.parse(raw))
    }

    fun loginDemo(pl: Playlist = demo()) { Store.addManual(ctx, pl); Store.select(ctx, pl) }

    /** A test-side HTTP server on a free port that answers every request with code and body. */
    fun serve(code: Int, body: ByteArray): HttpServer = serve { code to body }

    /** A test-side HTTP server whose answer (code, body) depends on the request's path and query. */
    fun serve(answer: (String) -> Pair<Int, ByteArray>): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val (code, body) = answer(ex.requestURI.toString())
            ex.sendResponseHeaders(code, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        start()
    }
    fun url(s: HttpServer) = "http://127.0.0.1:${s.address.port}/"

    /** A panel as the device panel answers it, with an Xtream and an M3U list of the stand-in. */
    fun fullPanel(extra: String = "") = """{"status":"active",
        "device":{"name":"Sala","expires_at":"2027-01-31","message":"Tu servicio vence el {vigencia}"},
        "":{"splash":[],"banner":[{"image":"$XTREAM/images/b1.png"},{"image":"$XTREAM/images/b2.png"}],"ticker":["Hola","Bienvenidos"]},
        "settings":{"splash_seconds":0,"support_text":"Soporte 555"},
        "playlists":[{"":"1","name":"Panel Xtream","type":"xtream","url":"$XTREAM","username":"demo","password":"demo123"},
                     {"":"2","name":"Panel M3U","type":"m3u","url":"$XTREAM/get.php?username=demo&password=demo123"}],
        "dns":[{"":3,"name":"Servidor A","url":"$XTREAM"}]$extra}"""

    /** The stream paths the Xtream stand-in has served. */
    fun played(): String = Http.get("$XTREAM/played")

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until cond holds (work on IO and Glide threads posts back to it). */
    fun until(ms: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
            Thread.sleep(20)
        }
    }

    fun <A : Activity> start(cls: Class<A>, intent: Intent = Intent(ctx, cls)): A =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** Waits for activity a to start another one and starts that, as Android would. */
    fun follow(a: Activity): Activity {
        var next: Intent? = null
        until { next = shadowOf(a).nextStartedActivity; next != null }
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(next!!.component!!.className) as Class<Activity>, next!!)
    }

    /** The AppCompat dialog shown last, its message and its list items. */
    fun dialog(): androidx.appcompat.app.AlertDialog? = ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog
    fun message(d: androidx.appcompat.app.AlertDialog?) = d?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    fun items(d: androidx.appcompat.app.AlertDialog) = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
    fun choose(d: androidx.appcompat.app.AlertDialog, label: String) {
        val i = items(d).indexOf(label)
        check(i >= 0) { "no item $label in ${items(d)}" }
        d.listView.performItemClick(null, i, i.toLong())
        idle()
    }

    /** The row at pos of the RecyclerView id, once it is laid out. */
    fun row(a: Activity, id: Int, pos: Int): View {
        val rv = a.findViewById<androidx.recyclerview.widget.RecyclerView>(id)
        until { rv.findViewHolderForAdapterPosition(pos) != null }
        return rv.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    fun startedClass(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    fun text(a: Activity, id: Int): String = a.findViewById<TextView>(id).text.toString()

    /** Every visible text on screen, for assertions and the start command's printout. */
    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
