/*
 * Tracks which pairing step the Redeem Router shows as a StateFlow; each method overwrites the
 * step, and every code from the injected events stream switches it to Confirm with that code,
 * collected in viewModelScope until the ViewModel is cleared.
 */
package com.brivofen.ui.install

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.ui.di.InstallCodeEvents
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * State for the **Redeem Router** journey: which pairing step is shown.
 */
class RedeemRouterViewModel(
    installCodeEvents: InstallCodeEvents,
) : ViewModel() {

    /**
     * Starts at None, so no step shows until a call or an incoming code sets one.
     */
    private val _step = MutableStateFlow<PairingStep>(PairingStep.None)
    val step: StateFlow<PairingStep> = _step.asStateFlow()

    init {
        // Every code delivered through the shared events goes straight to confirmation.
        installCodeEvents.codes
            .onEach { raw -> _step.value = PairingStep.Confirm(raw) }
            .launchIn(viewModelScope)
    }

    fun openScanner() {
        _step.value = PairingStep.Scan
    }

    fun openEntry() {
        _step.value = PairingStep.Entry
    }

    /**
     * Leaving the scanner goes to manual entry, not None, however the scanner was opened.
     */
    fun backFromScanner() {
        _step.value = PairingStep.Entry
    }

    fun acceptCode(rawCode: String) {
        _step.value = PairingStep.Confirm(rawCode)
    }

    fun dismiss() {
        _step.value = PairingStep.None
    }
}
