package com.brivofen.ui.map

/**
 * Converts ISO 3166-1 Alpha-2 country codes to Alpha-3 codes.
 */
object CountryCodeMapper {
    // Pre-computed Alpha-2 to Alpha-3 mapping for all supported countries
    private val alpha2ToAlpha3 =
        mapOf(
            // North America
            "US" to "USA",
            "CA" to "CAN",
            "MX" to "MEX",
            // Europe - Western
            "DE" to "DEU",
            "GB" to "GBR",
            "FR" to "FRA",
            "NL" to "NLD",
            "BE" to "BEL",
            "CH" to "CHE",
            "AT" to "AUT",
            "IE" to "IRL",
            "PT" to "PRT",
            // Europe - Northern
            "SE" to "SWE",
            "NO" to "NOR",
            "DK" to "DNK",
            "FI" to "FIN",
            // Europe - Central/Eastern
            "PL" to "POL",
            "CZ" to "CZE",
            "HU" to "HUN",
            "RO" to "ROU",
            "BG" to "BGR",
            "UA" to "UKR",
            // Europe - Southern
            "IT" to "ITA",
            "ES" to "ESP",
            "GR" to "GRC",
            "TR" to "TUR",
            // Asia - East
            "JP" to "JPN",
            "KR" to "KOR",
            "SG" to "SGP",
            "HK" to "HKG",
            "TW" to "TWN",
            // Asia - South/Southeast
            "IN" to "IND",
            "MY" to "MYS",
            "TH" to "THA",
            "PH" to "PHL",
            "VN" to "VNM",
            "ID" to "IDN",
            // Middle East
            "AE" to "ARE",
            "IL" to "ISR",
            // South America
            "BR" to "BRA",
            "AR" to "ARG",
            "CL" to "CHL",
            "CO" to "COL",
            // Oceania
            "AU" to "AUS",
            "NZ" to "NZL",
            // Africa
            "ZA" to "ZAF",
            // Eastern Europe (Russia)
            "RU" to "RUS",
        )

    /**
     * Converts Alpha-2 country code to Alpha-3.
     * Returns null if mapping not found.
     */
    fun toAlpha3(alpha2: String): String? = alpha2ToAlpha3[alpha2.uppercase()]
}
