package com.brivofen.util

/** A connection timer text, `HH:MM:SS`; hours keep counting past 99 and negative input counts as 0. */
fun formatDuration(seconds: Long): String {
    val total = seconds.coerceAtLeast(0)
    return "%02d:%02d:%02d".format(total / 3600, total % 3600 / 60, total % 60)
}
