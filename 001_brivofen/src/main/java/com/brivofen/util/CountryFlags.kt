package com.brivofen.util

import java.util.Locale

private const val REGIONAL_INDICATOR_A = 0x1F1E6
private const val REGIONAL_INDICATOR_Z = 0x1F1FF

/**
 * The flag emoji of a two-letter ISO country code ("fi" or "FI" gives 🇫🇮): each letter becomes its
 * regional indicator symbol. Anything that is not two ASCII letters gives an empty string.
 */
fun countryCodeToFlag(countryCode: String): String {
    val code = countryCode.trim().uppercase(Locale.ROOT)
    if (code.length != 2 || code.any { it !in 'A'..'Z' }) return ""
    return buildString { code.forEach { appendCodePoint(REGIONAL_INDICATOR_A + (it - 'A')) } }
}

/**
 * The reverse of [countryCodeToFlag]: regional indicator symbols become their upper-case letters,
 * and every other character is kept, so a plain code such as "FI" passes through.
 */
fun flagEmojiToIsoCode(flag: String): String = buildString {
    flag.codePoints().forEach { point ->
        if (point in REGIONAL_INDICATOR_A..REGIONAL_INDICATOR_Z) {
            append('A' + (point - REGIONAL_INDICATOR_A))
        } else {
            appendCodePoint(point)
        }
    }
}
