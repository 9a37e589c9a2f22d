package com.brivofen.ui.whitelist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivofen.core.util.formatEpochSecondsAsLocalDayMonth
import com.brivofen.ui.platform.currentLocaleTag
import com.brivofen.ui.platform.rememberUiLocaleTag
import com.brivofen.ui.products.clampToShippedUiLanguage
import com.brivofen.ui.resources.Res
import org.jetbrains.compose.resources.stringResource

// Largest SI unit not exceeding the byte count; falls back to bytes.
fun siUnitFor(bytes: Long): SiUnit = SiUnit.entries.lastOrNull { bytes >= it.bytes } ?: SiUnit.B

// One-decimal value rendering in the given unit: ≥100 of that unit → whole units only;
// decimals shown only when fractional.
fun siSize(
    bytes: Long,
    unit: SiUnit = siUnitFor(bytes),
): SiSize {
    // Negative counts are treated as zero.
    val b = bytes.coerceAtLeast(0L)
    // Bytes never carry tenths.
    if (unit == SiUnit.B) return SiSize(whole = b, tenths = null, unit = unit)
    // Tenths of the given unit via integer division, without multiplying the byte count first.
    val stepBytes = unit.bytes / TENTHS_PER_UNIT
    // Truncates, never rounds: in MB the step is 100_000 bytes, so 1_999_999 bytes gives 19
    // tenths, shown as 1.9.
    val totalTenths = b / stepBytes
    val whole = totalTenths / TENTHS_PER_UNIT
    val tenths = (totalTenths % TENTHS_PER_UNIT).toInt()
    // Tenths only when non-zero and the whole part is below 100.
    val fraction = if (tenths != 0 && whole < DECIMALS_BELOW) tenths else null
    return SiSize(whole = whole, tenths = fraction, unit = unit)
}

@Composable
fun siSizeText(size: SiSize): String {
    // Whole units alone when tenths is null; the unit label then wraps either form.
    val value =
        size.tenths?.let { stringResource(Res.string.size_si_decimal, size.whole, it) }
            ?: size.whole.toString()
    return stringResource(size.unit.label, value)
}

// Local day and month the quota resets, in the clamped UI locale.
@Composable
fun rememberResetDate(epochSeconds: Long): String {
    val tag = rememberUiLocaleTag()
    // Reformats only when the timestamp or locale tag changes.
    return remember(epochSeconds, tag) {
        formatEpochSecondsAsLocalDayMonth(epochSeconds, clampToShippedUiLanguage(tag))
    }
}

// Non-composable variant using the current locale tag.
fun resetDateText(epochSeconds: Long): String =
    formatEpochSecondsAsLocalDayMonth(epochSeconds, clampToShippedUiLanguage(currentLocaleTag()))

private const val SI_STEP = 1000L
private const val TENTHS_PER_UNIT = 10L
private const val DECIMALS_BELOW = 100L
