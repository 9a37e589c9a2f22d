/*
 * Turns a country-row tap into exactly one callback, chosen by lock state and then wizard step; as
 * a function object it can be passed directly as a click lambda.
 */
package com.brivofen.ui.multihop.components

import com.brivofen.data.server.CountryAvailability
import com.brivofen.ui.multihop.WizardStep

/** The click handler a multi-hop country row invokes when tapped. */
internal class CountrySelectAction(
    private val country: CountryAvailability,
    private val onLockedCountry: () -> Unit,
    private val step: WizardStep,
    private val onSelectEntry: (String) -> Unit,
    private val onSelectExit: (String) -> Unit,
) : () -> Unit {
    private fun onClick() {
        when {
            // Checked first, so a locked country never reaches either selector.
            country.isLockedForCaller() -> onLockedCountry()
            step == WizardStep.Entry -> onSelectEntry(country.countryCode)
            else -> onSelectExit(country.countryCode)
        }
    }

    override fun invoke() {
        onClick()
    }
}
