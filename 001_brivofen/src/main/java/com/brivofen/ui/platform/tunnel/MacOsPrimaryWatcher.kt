package com.brivofen.ui.platform.tunnel

import com.brivofen.ui.util.UiLog
import java.util.concurrent.CountDownLatch

/**
 * Runs [onTick] on a daemon thread every [POLL_INTERVAL_MS] until [stop],
 * handing it each fresh [MacOsNetworkSetup.topology] reading. A tick that
 * throws is logged and the loop carries on.
 */
internal class MacOsPrimaryWatcher(
    private val onTick: (MacNetworkTopology) -> Unit,
) {
    /**
     * Both flags are volatile because start() and stop() run on the caller's thread while loop()
     * reads them on the worker.
     */
    @Volatile private var running = false
    @Volatile private var thread: Thread? = null

    fun start() {
        // A second start() is a no-op while a worker exists; stop() clears this so a later start()
        // spawns a fresh one.
        if (thread != null) return
        running = true
        val started = CountDownLatch(1)
        val worker = Thread({
            started.countDown()
            loop()
        }, "mac-proxy-watch").apply { isDaemon = true }
        worker.start()
        thread = worker
        // Don't return until the watcher is actually running, so an immediate
        // `stop()` from the caller cannot find it starting up and leave it
        // spinning.
        started.await()
    }

    fun stop() {
        running = false
        val worker = thread ?: return
        thread = null
        worker.interrupt()
        // Wait only a bounded time; a thread that is still busy is a daemon
        // and is left to finish on its own.
        try {
            worker.join(JOIN_TIMEOUT_MS)
        } catch (_: Throwable) {
        }
        if (worker.isAlive) {
            UiLog.w("MacOsSystemProxy: the primary watcher did not stop in ${JOIN_TIMEOUT_MS}ms")
        }
    }

    private fun loop() {
        while (running) {
            try {
                Thread.sleep(POLL_INTERVAL_MS)
            } catch (e: InterruptedException) {
                UiLog.d("MacOsSystemProxy: primary watch stopping (${e.javaClass.simpleName})")
                // Catching InterruptedException clears the interrupt flag, so it is set again
                // before the thread exits.
                Thread.currentThread().interrupt()
                return
            }
            // stop() may clear the flag between the sleep ending and this check; without it, one
            // tick would run after stop().
            if (!running) return
            try {
                onTick(MacOsNetworkSetup.topology())
            } catch (throwable: Throwable) {
                UiLog.w("MacOsSystemProxy: primary watch tick failed: ${throwable.message}")
            }
        }
    }

    private companion object {
        const val POLL_INTERVAL_MS = 3_000L

        const val JOIN_TIMEOUT_MS = 6_000L
    }
}
