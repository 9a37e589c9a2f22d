package com.brivofen.ui.platform

/** A request to open a web-cabinet page in the shared overlay window. */
data class WebCabinetRequest(
    val url: String,
    /** Optional navigation callback, given the target URL. */
    val onNavigate: ((String) -> Boolean)? = null,
    /** Optional callback for when the web cabinet window closes. */
    val onClosed: (() -> Unit)? = null,
)
