/*
 * Turns a byte count into a localized size string with 1024-based units: plain bytes, whole
 * kilobytes, or megabytes with one decimal place.
 */
package com.brivofen.ui.support

import androidx.compose.runtime.Composable
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.support_size_bytes
import com.brivofen.ui.resources.support_size_kb
import com.brivofen.ui.resources.support_size_mb
import org.jetbrains.compose.resources.stringResource

private const val BYTES_PER_KB = 1024L
private const val BYTES_PER_MB = BYTES_PER_KB * BYTES_PER_KB
private const val TENTHS = 10

/** Human-readable size of [bytes] — B / KB / MB with one decimal place for MB. */
@Composable
internal fun formatSize(bytes: Long): String = when {
    bytes < BYTES_PER_KB -> stringResource(Res.string.support_size_bytes, bytes.toString())
    // Integer division truncates rather than rounds, so 2047 bytes shows as 1 KB.
    bytes < BYTES_PER_MB -> stringResource(Res.string.support_size_kb, (bytes / BYTES_PER_KB).toString())
    else -> {
        // Fixed-point tenths avoid floating point and also truncate: 1,572,864 bytes gives 15
        // tenths, shown as 1.5.
        val tenths = bytes * TENTHS / BYTES_PER_MB
        stringResource(Res.string.support_size_mb, "${tenths / TENTHS}.${tenths % TENTHS}")
    }
}
