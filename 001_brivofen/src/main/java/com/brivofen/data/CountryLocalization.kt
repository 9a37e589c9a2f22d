package com.brivofen.data

import androidx.compose.runtime.Composable
import com.brivofen.ui.platform.currentLocaleTag
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_websocket_city
import com.brivofen.ui.resources.servers_xdrive_city
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/**
 * Localizes server country display strings using the JVM's
 * `java.util.Locale` machinery. The country token before " - " is either an
 * English country name or an ISO 3166-1 alpha-2 code; it is mapped to the
 * country display name for `currentLocaleTag()`, falling back to the ISO code
 * when no display name is available.
 */
object CountryLocalization {

    private const val SEPARATOR = " - "

    /**
     * Tables for one locale tag. Volatile so every thread sees the latest snapshot. Two threads
     * may both build for the same tag; either result is equal.
     */
    @Volatile
    private var cached: Tables? = null

    /**
     * Localized full display name. Replaces the " - " delimiter between the
     * country and the rest with an em-dash; the rest is kept unchanged.
     */
    fun localized(country: String): String {
        if (country.isBlank()) return country
        val sepIdx = country.indexOf(SEPARATOR)
        // Must be greater than 0: a string starting with " - " has no country token, so the whole
        // string is looked up.
        if (sepIdx > 0) {
            val head = country.substring(0, sepIdx)
            val tail = country.substring(sepIdx + SEPARATOR.length)
            val localizedHead = lookup(head) ?: head
            // With locale "de", "Germany - Berlin" becomes "Deutschland — Berlin"; an unknown head
            // is kept as written.
            return "$localizedHead $EM_DASH $tail"
        }
        return lookup(head = country) ?: country
    }

    /**
     * Returns the localized country display name for [country], or `null` when no
     * translation can be resolved for the named country token.
     */
    fun localizedOrNull(country: String): String? {
        if (country.isBlank()) return null
        val sepIdx = country.indexOf(SEPARATOR)
        val head = if (sepIdx > 0) country.substring(0, sepIdx) else country
        return lookup(head)
    }

    fun countryOnly(country: String): String {
        if (country.isBlank()) return country
        val sepIdx = country.indexOf(SEPARATOR)
        val head = if (sepIdx > 0) country.substring(0, sepIdx) else country
        // The " - " suffix is dropped even when the lookup fails.
        return lookup(head) ?: head
    }

    private fun lookup(head: String): String? {
        val tables = currentTables()
        // Two-character heads are tried as ISO codes first, then as English names, so "de"
        // resolves through byIso["DE"].
        return if (head.length == 2) {
            tables.byIso[head.uppercase()] ?: tables.byEnglish[head.lowercase()]
        } else {
            tables.byEnglish[head.lowercase()]
        }
    }

    private fun currentTables(): Tables {
        val localeTag = currentLocaleTag()
        val snapshot = cached
        // Tables are rebuilt only when the locale tag changes, since building touches every ISO
        // code.
        if (snapshot != null && snapshot.localeTag == localeTag) return snapshot
        val fresh = buildTables(localeTag)
        cached = fresh
        return fresh
    }

    private fun buildTables(localeTag: String): Tables {
        val byIso = HashMap<String, String>()
        val byEnglish = HashMap<String, String>()
        isoCountryCodes().forEach { code ->
            val localized = displayCountryName(code, localeTag) ?: code
            byIso[code.uppercase()] = localized
            val english = displayCountryName(code, "en")
            if (!english.isNullOrBlank()) {
                // Keys are lowercased, so "Germany" and "germany" match. If two codes share an
                // English name, the later code wins.
                byEnglish[english.lowercase()] = localized
            }
        }
        return Tables(localeTag = localeTag, byIso = byIso, byEnglish = byEnglish)
    }

    private data class Tables(
        val localeTag: String,
        val byIso: Map<String, String>,
        val byEnglish: Map<String, String>,
    )

    private const val EM_DASH = "—"
}

val VpnServer.localizedCountry: String
    get() = CountryLocalization.localized(country)

val VpnServer.localizedDisplayName: String
    get() = "$city, $localizedCountry"

/** City label with localized country, using localized city resources for WebSocket and X-drive servers. */
@Composable
fun VpnServer.displayNameWithCarrier(): String = when {
    isWebSocket -> "${stringResource(Res.string.servers_websocket_city, city)}, $localizedCountry"
    isXdrive -> "${stringResource(Res.string.servers_xdrive_city, city)}, $localizedCountry"
    else -> localizedDisplayName
}
