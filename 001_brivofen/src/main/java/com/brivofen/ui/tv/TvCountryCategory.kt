/*
 * Holds one category's key, display label and the country groups filed under it.
 */
package com.brivofen.ui.tv

import com.brivofen.data.server.CountryGroup

data class TvCountryCategory(
    val key: String,
    val label: String,
    val groups: List<CountryGroup>,
)
