package com.brivofen.ui.platform

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.brivofen.ui.util.UiLog
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * One-shot OAuth loopback receiver: binds an ephemeral port on 127.0.0.1, captures the first request
 * to the callback path and hands the parsed query to [onCallback], then stops.
 */
internal class LoopbackCallbackServer(
    private val scope: CoroutineScope,
    private val onCallback: (Map<String, String?>) -> Unit,
) {
    private val lock = Any()
    private var server: HttpServer? = null

    /** Starts listening and returns the bound port, or null if the socket could not open. */
    fun start(): Int? {
        // Any earlier server is stopped first, so at most one loopback listener exists per
        // instance.
        stopNow()
        return runCatching {
            val fresh = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
            fresh.createContext(CALLBACK_PATH) { exchange -> handle(exchange) }
            // A daemon thread keeps a still-waiting server from holding the JVM open at exit.
            fresh.executor = Executors.newSingleThreadExecutor { runnable ->
                Thread(runnable, "vaultvpn-auth-loopback").apply { isDaemon = true }
            }
            fresh.start()
            // The server is published only after start succeeds, so a failed bind leaves it null
            // and start returns null.
            synchronized(lock) { server = fresh }
            fresh.address.port
        }.onFailure { e ->
            UiLog.e(e, "DesktopWebAuthLauncher: could not bind the loopback callback server")
        }.getOrNull()
    }

    fun stop() {
        // handle runs on the server's own executor, which stopNow shuts down, so the stop moves to
        // another thread.
        val live = synchronized(lock) { server } ?: return
        // Stop on the IO dispatcher rather than on the calling thread.
        scope.launch(Dispatchers.IO) { stopNow(live) }
    }

    /** Stops the server after [CALLBACK_TIMEOUT_MILLIS] if it is still running. */
    fun armTimeout() {
        val live = synchronized(lock) { server } ?: return
        scope.launch(Dispatchers.IO) {
            delay(CALLBACK_TIMEOUT_MILLIS)
            // Targets the instance captured when armed; a newer server from a later start keeps
            // its field.
            stopNow(live)
        }
    }

    private fun handle(exchange: HttpExchange) {
        val query = queryParameters(exchange.requestURI.rawQuery)
        // Answer the browser before notifying the caller.
        respond(exchange)
        onCallback(query)
        stop()
    }

    private fun respond(exchange: HttpExchange) {
        try {
            val body = "<!doctype html><html><head><meta charset=\"utf-8\"><title>VaultVPN</title></head><body style=\"font-family:-apple-system,system-ui,sans-serif;text-align:center;padding:48px\"><h2>Sign-in received</h2><p>You can close this window and return to VaultVPN.</p></body></html>"
                .toByteArray(StandardCharsets.UTF_8)
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        } catch (e: IOException) {
            UiLog.e(e, "DesktopWebAuthLauncher: could not write the loopback response page")
        }
    }

    private fun stopNow(target: HttpServer? = synchronized(lock) { server }) {
        target ?: return
        // Clears the field only if it still holds this target, so stopping a stale server never
        // drops a newer one.
        synchronized(lock) { if (server === target) server = null }
        runCatching { target.stop(0) }
            .onFailure { e -> UiLog.e(e, "DesktopWebAuthLauncher: could not stop the loopback callback server") }
        // Shut down the handler thread.
        (target.executor as? ExecutorService)?.shutdownNow()
    }

    companion object {
        private const val CALLBACK_PATH = "/callback"
        /**
         * 10 × 60 × 1000 = 600,000 ms, ten minutes.
         */
        private const val CALLBACK_TIMEOUT_MILLIS = 10L * 60 * 1000
    }
}
