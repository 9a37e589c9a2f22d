package com.brivofen.ui.products

import com.brivofen.data.billing.BillingPrice
import io.ktor.http.Url
import java.util.Locale

private const val MINOR_UNITS_PER_MAJOR = 100L
private const val MINOR_DIGITS = 2

// Decimal separator: Russian for RUB, dot for other currencies.
private const val RUB_CODE = "RUB"
private const val RUB_SYMBOL = "₽"

// Insecable space between price and currency symbol.
private const val NBSP = '\u00A0'

/**
 * Formats [amountMinor] (minor units, e.g. kopeks) for [currency].
 * Examples: ("RUB", 990) -> "9,90 ₽", ("RUB", 1000) -> "10 ₽",
 * ("usd", 499) -> "4.99 USD".
 */
internal fun formatMinorAmount(currency: String, amountMinor: Long): String {
    // Assumes a non-negative amount: 990 splits into major 9 and minor 90.
    val major = amountMinor / MINOR_UNITS_PER_MAJOR
    val minor = (amountMinor % MINOR_UNITS_PER_MAJOR).toInt()
    // Pads to two digits so 105 reads 1,05 rather than 1,5.
    val minorText = minor.toString().padStart(MINOR_DIGITS, '0')

    // Case-insensitive, so "rub" also gets the ruble symbol and comma.
    return if (currency.equals(RUB_CODE, ignoreCase = true)) {
        val number = if (minor == 0) major.toString() else "$major,$minorText"
        "$number$NBSP$RUB_SYMBOL"
    } else {
        val number = if (minor == 0) major.toString() else "$major.$minorText"
        val code = currency.uppercase()
        if (code.isBlank()) number else "$number$NBSP$code"
    }
}

/**
 * Display price. A non-empty [BillingPrice.amountDecimal] is shown as is, followed by the
 * currency code, unless the currency is RUB; otherwise [BillingPrice.amountMinor] is
 * formatted with [formatMinorAmount].
 */
internal fun formatBillingPrice(price: BillingPrice): String {
    val decimal = price.amountDecimal.trim()
    // RUB always takes the minor-units path, so it keeps the comma and symbol even when a decimal
    // string is present.
    return if (decimal.isNotEmpty() && !price.currency.equals(RUB_CODE, ignoreCase = true)) {
        val code = price.currency.trim().uppercase()
        if (code.isEmpty()) decimal else "$decimal$NBSP$code"
    } else {
        formatMinorAmount(price.currency, price.amountMinor)
    }
}

/**
 * Encoded path of [url] (without origin and query), or an empty string if [url]
 * cannot be parsed.
 */
internal fun urlPathOf(url: String): String = try {
    // Any failure while parsing yields an empty path instead of propagating.
    Url(url).encodedPath
} catch (t: Throwable) {
    ""
}
