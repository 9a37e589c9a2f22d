/*
 * Formats byte counts in decimal SI units and formats quota reset dates. siSize splits a count
 * into whole units and an optional tenth, and the composable text helpers render that through
 * string resources. Dates use the UI locale, limited to the shipped languages.
 */
package com.brivofen.ui.whitelist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.brivofen.core.util.formatEpochSecondsAsLocalDayMonth
import com.brivofen.ui.platform.currentLocaleTag
import com.brivofen.ui.platform.rememberUiLocaleTag
import com.brivofen.ui.products.clampToShippedUiLanguage
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.size_si_decimal

import org.jetbrains.compose.resources.stringResource

private const val SI_STEP = 1000L
private const val TENTHS_PER_UNIT = 10L
private const val DECIMALS_BELOW = 100L

/**
 * Takes the last entry whose threshold the count reaches, which relies on the entries being in
 * ascending order; counts below every threshold fall back to B.
 */
internal fun siUnitFor(bytes: Long): SiUnit = SiUnit.entries.lastOrNull { bytes >= it.bytes } ?: SiUnit.B

internal fun siSize(bytes: Long, unit: SiUnit = siUnitFor(bytes)): SiSize {
    val value = bytes.coerceAtLeast(0)
    if (unit == SiUnit.B) return SiSize(value, tenths = null, unit = unit)
    // The result is truncated, not rounded: 1_550_000 bytes in a 1_000_000-byte unit gives 15
    // tenths, so whole is 1 and tenth is 5.
    val totalTenths = value / (unit.bytes / TENTHS_PER_UNIT)
    val whole = totalTenths / TENTHS_PER_UNIT
    val tenth = (totalTenths % TENTHS_PER_UNIT).toInt()
    // The tenth is dropped when it is zero or when whole is 100 or more, so 123.4 shows as 123.
    return SiSize(whole, tenths = tenth.takeIf { it != 0 && whole < DECIMALS_BELOW }, unit = unit)
}

@Composable
internal fun siSizeText(size: SiSize): String = stringResource(size.unit.label, siNumberText(size))

@Composable
internal fun siNumberText(size: SiSize): String {
    val tenths = size.tenths
    return when {
        tenths == null -> size.whole.toString()
        else -> stringResource(Res.string.size_si_decimal, size.whole, tenths)
    }
}

@Composable
internal fun rememberResetDate(epochSeconds: Long): String {
    val tag = rememberUiLocaleTag()
    return remember(epochSeconds, tag) {
        formatEpochSecondsAsLocalDayMonth(epochSeconds, tag.clampToShippedUiLanguage())
    }
}

/**
 * A non-composable variant that reads the locale on every call and caches nothing.
 */
internal fun resetDateText(epochSeconds: Long): String =
    formatEpochSecondsAsLocalDayMonth(epochSeconds, currentLocaleTag().clampToShippedUiLanguage())
