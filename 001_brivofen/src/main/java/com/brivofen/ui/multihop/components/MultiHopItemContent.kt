/*
 * Draws one lazy-list entry by index: the item is cast to a country, given a remembered tap
 * handler, and rendered as a picker row.
 */
package com.brivofen.ui.multihop.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.brivofen.data.server.CountryAvailability
import com.brivofen.ui.multihop.WizardStep

/**
 * Item content of the multi-hop country list: one [CountryPickerRow] per country, with a
 * divider below every row but the last.
 */
internal class MultiHopItemContent(
    private val items: List<Any?>,
    private val onLockedCountry: () -> Unit,
    private val step: WizardStep,
    private val onSelectEntry: (String) -> Unit,
    private val onSelectExit: (String) -> Unit,
    private val filteredCountries: List<CountryAvailability>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        itemIndex: Int
    ) {
        val country = items[itemIndex] as CountryAvailability
        val code = country.countryCode
        // Keyed on all five inputs, so recomposition reuses the same handler until one of them
        // changes.
        val select = remember(country, onLockedCountry, step, onSelectEntry, onSelectExit) {
            CountrySelectAction(country, onLockedCountry, step, onSelectEntry, onSelectExit)
        }
        // If filteredCountries has three entries, lastIndex is 2, so indexes 0 and 1 show a
        // divider and 2 does not.
        CountryPickerRow(
            countryCode = code,
            onClick = select,
            showDivider = itemIndex < filteredCountries.lastIndex,
        )
    }
}
