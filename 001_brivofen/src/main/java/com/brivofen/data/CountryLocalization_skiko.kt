package com.brivofen.data

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivofen.ui.platform.currentLocaleTag

/**
 * Returns the localized country display name for [country], recomputed when
 * [country] or the current locale changes.
 */
@Composable
fun rememberLocalizedCountry(country: String): String {
    val localeTag = currentLocaleTag()
    // The tag is a key so a locale switch recomputes; localized() reads the locale again itself.
    return remember(country, localeTag) { CountryLocalization.localized(country) }
}

/**
 * Country-only convenience: returns the localized country token, dropping any
 * `" - City"` suffix.
 */
@Composable
fun rememberLocalizedCountryOnly(country: String): String {
    val localeTag = currentLocaleTag()
    return remember(country, localeTag) { CountryLocalization.countryOnly(country) }
}
