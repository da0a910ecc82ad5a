package com.solvitix.radiolyrics

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.solvitix.radiolyrics.player.PlaybackService
import com.solvitix.radiolyrics.ui.MainViewModel
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/** Starts stubs/server.py with the given options on the given port once per JVM; the app reaches it through radiolyrics.stub. */
object Stubs {
    val root: File = generateSequence(File("").absoluteFile) { it.parentFile }.first { File(it, "stubs/server.py").exists() }
    val url: String get() = System.getProperty("radiolyrics.stub") ?: "http://127.0.0.1:8765"

    /** The app's Dlna sends its M-SEARCH to port 1900, so only the server on the default port answers there. */
    fun start(port: Int = url.substringAfterLast(':').toInt(), vararg args: String): String {
        val base = "http://127.0.0.1:$port"
        if (open(port)) return base
        val ssdp = if (port == 8765) "1900" else "0"
        val p = ProcessBuilder(listOf("python3", "stubs/server.py", "--port", "$port", "--ssdp-port", ssdp, "--song-seconds", "3") + args)
            .directory(root).redirectErrorStream(true).redirectOutput(File(root, "build/app/target/stubs-$port.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val until = System.currentTimeMillis() + 20_000
        while (!open(port)) { check(System.currentTimeMillis() < until && p.isAlive) { "stand-in server did not start" }; Thread.sleep(100) }
        return base
    }

    /** Runs block with the app's https hosts pointed at base, then points them back. */
    fun <T> at(base: String, block: () -> T): T {
        val old = url; System.setProperty("radiolyrics.stub", base)
        try { return block() } finally { System.setProperty("radiolyrics.stub", old) }
    }

    private fun open(port: Int) = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
}

/** Runs block against a plain local HTTP server that answers every request 200 with answer(path). */
fun <T> withServer(answer: (String) -> String, block: (base: String) -> T): T {
    val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    s.createContext("/") { x -> val b = answer(x.requestURI.path).toByteArray(); x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) } }
    s.start()
    try { return block("http://127.0.0.1:${s.address.port}") } finally { s.stop(0) }
}

/** Robolectric's bindService hands Media3 no component name; this binds PlaybackService as the system would. */
fun bindPlaybackService(app: Application): ServiceController<PlaybackService> {
    val sc = Robolectric.buildService(PlaybackService::class.java).create()
    val intent = Intent(MediaSessionService.SERVICE_INTERFACE)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), sc.get().onBind(intent))
    return sc
}

/** Runs block with a MainViewModel joined to PlaybackService as the app joins them, the stand-ins up; tears both down after. */
fun withViewModel(block: (MainViewModel) -> Unit) {
    Stubs.start()
    val app = ApplicationProvider.getApplicationContext<Application>()
    val sc = bindPlaybackService(app)
    val store = ViewModelStore()
    try { block(ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[MainViewModel::class.java]) }
    finally { store.clear(); sc.destroy() }
}

/** Idles the main looper, moving its clock on as ExoPlayer's playback thread needs, until cond holds; real threads run meanwhile. */
fun waitUntil(ms: Long = 20_000, cond: () -> Boolean) {
    val until = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < until) { "timed out" }
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); Thread.sleep(20)
    }
}
