package com.brivofen.ui.platform

import com.brivofen.ui.util.UiLog
import java.awt.Desktop
import java.net.URI
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Opens a URL on a desktop build through the system browser, or the mail client
 * for `mailto:` links.
 *
 * Failures are logged and surfaced through [failedHandOff], never swallowed.
 * A headless JVM reports `Desktop.isDesktopSupported() == false`; that case is
 * reported as a failure instead of crashing the caller.
 */
internal object DesktopBrowser {

    /**
     * The thread name appears in thread dumps.
     */
    private const val WORKER_THREAD_NAME = "vaultvpn-browser-handoff"

    // Lazy so a headless JVM that never opens anything never spins a thread.
    private val worker: ExecutorService by lazy {
        // One thread runs hand-offs one at a time, in submission order. It is a daemon, so a
        // pending hand-off never keeps the JVM alive at exit.
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, WORKER_THREAD_NAME).apply { isDaemon = true }
        }
    }

    private val _failedHandOff = MutableStateFlow<String?>(null)
    /**
    * The last URL whose OS hand-off reported failure.
    *
    * The async [open] has no caller left to report the failure to, so this flow
    * is where it is surfaced. Opening the same URL again clears it.
    */
    val failedHandOff = _failedHandOff.asStateFlow()

    /**
    * Dispatched asynchronously on a single daemon worker thread.
    *
    * This returns immediately: the OS hand-off can block, and the caller may be
    * a UI click handler.
    */
    fun open(url: String) {
        // This clears the flag only when it holds this same URL, so a failure recorded for a
        // different URL stays visible. If the retry fails again, the worker sets it back.
        _failedHandOff.compareAndSet(url, null)
        worker.execute {
            val failure = openBlocking(url)
            if (failure != null) {
                UiLog.e(failure, "DesktopBrowser: the OS refused to open the URL")
                // The flag is set on every failure, but StateFlow does not re-emit a value equal
                // to the current one.
                _failedHandOff.value = url
            }
        }
    }

    /**
    * Synchronous variant that returns the failure instead of swallowing it.
    *
    * Returns `null` when the hand-off succeeded.
    */
    fun openBlocking(url: String): Throwable? = runCatching { handOff(url) }.exceptionOrNull()

    private fun handOff(url: String) {
        if (!Desktop.isDesktopSupported()) {
            // check(false) always throws IllegalStateException, and runCatching in openBlocking
            // returns it as the failure.
            check(false) { "java.awt.Desktop is unavailable on this JVM (headless?)" }
        }
        val desktop = Desktop.getDesktop()
        // A malformed URL throws URISyntaxException here, which is also reported as a failure
        // rather than thrown to the caller.
        val uri = URI(url)
        // A URI with no scheme gives null, which compares unequal. A mailto link on a desktop
        // without MAIL support falls through to browse.
        if (uri.scheme.equals(MAILTO_SCHEME, ignoreCase = true) &&
            desktop.isSupported(Desktop.Action.MAIL)
        ) {
            desktop.mail(uri)
            return
        }
        check(desktop.isSupported(Desktop.Action.BROWSE)) {
            "Neither BROWSE nor MAIL is supported by this desktop environment"
        }
        desktop.browse(uri)
    }

    private const val MAILTO_SCHEME = "mailto"
}
