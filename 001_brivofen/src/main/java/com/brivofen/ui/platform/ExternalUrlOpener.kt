package com.brivofen.ui.platform

/**
 * Opens URLs for the UI. Every member does nothing unless a platform overrides it.
 */
interface ExternalUrlOpener {
    /**
     * The default body ignores both arguments, so platforms without an override silently do
     * nothing.
     */
    fun open(url: String, preferInApp: Boolean = true) {}

    fun openExternal(url: String) {}

    /**
     * Opens [url] in an in-window WebView where the platform has one. [onNavigate] is called with navigated
     * URLs and [onClosed] when the window is closed.
     */
    fun openInWebView(
        url: String,
        onNavigate: ((String) -> Boolean)? = null,
        onClosed: (() -> Unit)? = null,
    ) = Unit

    /**
     * Discards the in-window browser's session.
     */
    fun clearWebSession() = Unit
}
