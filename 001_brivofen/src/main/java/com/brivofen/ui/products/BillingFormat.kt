package com.brivofen.ui.products

import io.ktor.http.Url

private const val MINOR_UNITS_PER_MAJOR = 100L

private const val MINOR_DIGITS = 2

private const val RUB_CODE = "RUB"

private const val RUB_SYMBOL = "\u20BD"

private const val NBSP = '\u00A0'

/**
 * Minor units → `"<major>[<sep><minor>][ CUR]"`, split with integer division by 100.
 */
fun formatMinorAmount(
    currency: String,
    amountMinor: Long,
): String {
    // Example: 12345 splits into major 123 and minor 45; 19900 gives 199 and 0, shown without a
    // separator.
    val major = amountMinor / MINOR_UNITS_PER_MAJOR
    val minor = (amountMinor % MINOR_UNITS_PER_MAJOR).toInt()
    // Pads 5 minor units to "05", so 105 reads 1.05 rather than 1.5.
    val minorPart = minor.toString().padStart(MINOR_DIGITS, '0')
    // RUB is shown "1,97 ₽" (Russian decimal comma); other currencies keep the
    // technical "1.97 CUR" form. Zero cents drop the separator + zero pad.
    if (currency.equals(RUB_CODE, ignoreCase = true)) {
        val amount = if (minor == 0) "$major" else "$major,$minorPart"
        // No-break space before ₽ so the amount and the symbol stay together.
        return "$amount$NBSP$RUB_SYMBOL"
    }
    val amount = if (minor == 0) "$major" else "$major.$minorPart"
    val code = currency.uppercase()
    // A blank currency gives the bare amount with no trailing space.
    return if (code.isBlank()) amount else "$amount$NBSP$code"
}

/**
 * The `encodedPath` of [url] as parsed by Ktor's `Url`, or `""` when it is
 * unparseable.
 */
fun urlPathOf(url: String): String = runCatching { Url(url).encodedPath }.getOrDefault("")
