package com.brivofen.ui.support

/** An email hand-off: who it goes to, the text, and optionally a file to attach. */
data class SupportEmail(
    val to: String,
    val subject: String,
    val body: String,
    val attachment: SupportFile?,
)
