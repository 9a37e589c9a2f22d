package com.brivofen.ui.support

/** A local file to hand off or attach. */
data class SupportFile(
    val path: String,
    val fileName: String,
    val mimeType: String = "text/plain",
)
