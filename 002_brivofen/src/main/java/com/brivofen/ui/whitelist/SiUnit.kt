/*
 * Base-1000 size units, each pairing a byte multiple with a label resource, picked and divided by
 * siUnitFor and siSize.
 */
package com.brivofen.ui.whitelist

import com.brivofen.ui.resources.Res
import org.jetbrains.compose.resources.StringResource

// SI size units in bytes (base 1000).
enum class SiUnit(
    val bytes: Long,
    val label: StringResource,
) {
    /**
     * Keep entries in ascending byte order, since siUnitFor takes the last entry not exceeding the
     * count.
     */
    B(1L, Res.string.size_si_bytes),
    KB(1_000L, Res.string.size_si_kb),
    MB(1_000_000L, Res.string.size_si_mb),
    GB(1_000_000_000L, Res.string.size_si_gb),
    TB(1_000_000_000_000L, Res.string.size_si_tb),
}
