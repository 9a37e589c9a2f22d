/*
 * Pairs each decimal data-size unit with its byte multiplier and a localized label resource, so a
 * size can be shown with its unit name.
 */
package com.brivofen.ui.whitelist

import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.size_si_bytes
import com.brivofen.ui.resources.size_si_gb
import com.brivofen.ui.resources.size_si_kb
import com.brivofen.ui.resources.size_si_mb
import com.brivofen.ui.resources.size_si_tb
import org.jetbrains.compose.resources.StringResource

/**
 * SI data-size units, smallest to largest, stored as **bytes**. Uses decimal
 * `x1000`, not binary `x1024`. [label] is a localized string resource.
 */
enum class SiUnit(val bytes: Long, val label: StringResource) {
    B(1L, Res.string.size_si_bytes),
    KB(1_000L, Res.string.size_si_kb),
    MB(1_000_000L, Res.string.size_si_mb),
    /**
     * The GB and TB byte counts are larger than Int's maximum of about 2.1 billion, so the
     * multiplier is a Long.
     */
    GB(1_000_000_000L, Res.string.size_si_gb),
    TB(1_000_000_000_000L, Res.string.size_si_tb),
}
