package com.brivofen.data

import java.util.Locale

/** All ISO 3166-1 alpha-2 region codes Java knows about. */
fun isoCountryCodes(): List<String> = Locale.getISOCountries().toList()

/**
 * Returns the country display name for [isoCode] in [localeTag], or `null` when
 * the name cannot be resolved or is blank.
 */
fun displayCountryName(isoCode: String, localeTag: String): String? {
    val target = Locale.forLanguageTag(localeTag)
    // Locale.Builder throws on an ill-formed region; any failure or blank name yields null.
    return runCatching { Locale.Builder().setRegion(isoCode).build().getDisplayCountry(target).takeIf { it.isNotBlank() } }
        .getOrNull()
}
