/*
 * Defines a URL-opening interface in which every member has a default body, so an implementation
 * overrides only what its platform supports and the rest do nothing.
 */
package com.brivofen.ui.platform

/**
 * Opens URLs. Every operation defaults to a no-op; platform implementations override what they support.
 */
interface ExternalUrlOpener {
    /** Opens [url], in the app when [preferInApp] is set and the platform supports it. */
    fun open(url: String, preferInApp: Boolean = true) {}

    /**
     * Opens [url] in a WebView window. [onNavigate] is consulted for navigations, and [onClosed] is
     * fired when the window is closed.
     */
    fun openInWebView(
        url: String,
        onNavigate: ((String) -> Boolean)? = null,
        onClosed: (() -> Unit)? = null,
    ) {}

    /** Opens [url] in the system browser. */
    fun openExternal(url: String) {}

    /** Like [openExternal], but suspending; by default opens the URL and reports true. */
    suspend fun openExternalAwaiting(url: String): Boolean {
        // The default returns true without knowing whether anything opened, so a no-op
        // implementation also reports success.
        openExternal(url)
        return true
    }

    /** Wipes the WebView session. */
    fun clearWebSession() {}
}
