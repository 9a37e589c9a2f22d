package com.brivofen.ui.platform

import com.brivofen.ui.util.UiLog
import kotlinx.coroutines.flow.SharedFlow

/**
 * Desktop [ExternalUrlOpener]. There is no embedded web view on desktop, so a
 * web cabinet request is published on [webCabinetRequests] for observers and
 * the URL is handed to the system browser ([DesktopBrowser.open]).
 */
class DesktopExternalUrlOpener : ExternalUrlOpener {
    /**
     * Each opener has its own bus, so observers must collect from this same instance.
     */
    private val cabinetRequests = WebCabinetRequestBus()

    val webCabinetRequests: SharedFlow<WebCabinetRequest>
        get() = cabinetRequests.requests

    /**
     * The request is published before the browser hand-off starts. Hand-off failures land in
     * DesktopBrowser.failedHandOff, not on this bus.
     */
    override fun openInWebView(url: String, onNavigate: ((String) -> Boolean)?, onClosed: (() -> Unit)?) {
        // No embedded web view off-Android: record the request with its callbacks
        // and forward the URL to the system browser.
        cabinetRequests.launch(url, onNavigate, onClosed)
        DesktopBrowser.open(url)
    }

    override fun open(url: String, preferInApp: Boolean) {
        // Only non-web URLs reach the system handler through this path. Web URLs return without
        // anything being opened.
        if (isWebUrl(url)) {
            // Web URLs belong to openInWebView; refuse them here.
            UiLog.w(
                "ExternalUrlOpener.open() called with a web URL; use openInWebView instead",
            )
            return
        }
        DesktopBrowser.open(url)
    }

    /**
     * Unlike open, this has no web-URL check: any URL goes to the system handler.
     */
    override fun openExternal(url: String) = DesktopBrowser.open(url)

    override fun clearWebSession() {
        // The cookie jar belongs to the system browser, so there is nothing this
        // process can delete; it only logs that.
        UiLog.w(
            "DesktopExternalUrlOpener.clearWebSession(): no-op — the system browser owns the cookie " +
                "jar. The cabinet session in the browser outlives this logout; each cabinet " +
                "open mints a fresh one-time session token, so the next account is not signed " +
                "in as the previous one.",
        )
    }

    /** An `http:` or `https:` URL, whatever its case. */
    private fun isWebUrl(url: String): Boolean =
        url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)
}
