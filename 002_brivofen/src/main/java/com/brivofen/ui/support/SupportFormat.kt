package com.brivofen.ui.support

import androidx.compose.runtime.Composable
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.support_size_bytes
import com.brivofen.ui.resources.support_size_kb
import com.brivofen.ui.resources.support_size_mb
import org.jetbrains.compose.resources.stringResource

/**
 * A byte count at a readable size: plain bytes below a kilobyte, whole kilobytes below a
 * megabyte, and tenths of a megabyte after.
 */
@Composable
internal fun formatSize(bytes: Long): String = when {
    // Any value under 1024, negatives included, is shown as plain bytes.
    bytes < BYTES_PER_KB -> stringResource(Res.string.support_size_bytes, bytes.toString())
    // Integer division truncates, so 2047 bytes shows as 1 KB.
    bytes < BYTES_PER_MB -> stringResource(Res.string.support_size_kb, (bytes / BYTES_PER_KB).toString())
    else -> {
        // Integer tenths truncate rather than round: 1,600,000 bytes gives 16,000,000 / 1,048,576
        // = 15, shown as "1.5".
        val tenths = bytes * TENTHS / BYTES_PER_MB
        stringResource(Res.string.support_size_mb, "${tenths / TENTHS}.${tenths % TENTHS}")
    }
}

private const val BYTES_PER_KB = 1024L

private const val BYTES_PER_MB = 1024L * 1024

private const val TENTHS = 10
