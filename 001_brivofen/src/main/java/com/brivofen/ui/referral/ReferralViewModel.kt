package com.brivofen.ui.referral

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivofen.data.referral.ReferralClaimResult
import com.brivofen.data.referral.ReferralClaimSource
import com.brivofen.data.referral.ReferralCode
import com.brivofen.data.referral.ReferralRepository
import com.brivofen.data.referral.ReferralState
import com.brivofen.ui.di.UiGraph

import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ReferralViewModel(graph: UiGraph) : ViewModel() {
    private val repository: ReferralRepository = graph.referralRepository

    val state: StateFlow<ReferralState> = repository.state

    val introSeen: StateFlow<Boolean> = repository.introSeen

    private val _claim = MutableStateFlow<ReferralClaimUiState>(ReferralClaimUiState.Idle)
    val claim: StateFlow<ReferralClaimUiState> = _claim.asStateFlow()

    // While a server Retry-After is pending, applying a code is disabled;
    // the hold is capped at MAX_APPLY_HOLD_SECONDS.
    private val _applyHeld = MutableStateFlow(false)
    val applyHeld: StateFlow<Boolean> = _applyHeld.asStateFlow()
    private var applyHold: Job? = null

    fun refresh() {
        viewModelScope.launch { repository.refresh() }
    }

    fun refreshIfStale() {
        repository.refreshIfStale()
    }

    fun markIntroSeen() {
        viewModelScope.launch { repository.markIntroSeen() }
    }

    fun resetClaim() {
        // A submit already in flight is left untouched.
        if (_claim.value == ReferralClaimUiState.Submitting) return
        _claim.value = ReferralClaimUiState.Idle
    }

    // Editing the input dismisses a shown error.
    fun onClaimInputEdited() {
        if (_claim.value is ReferralClaimUiState.Error) _claim.value = ReferralClaimUiState.Idle
    }

    /**
     * No-op for blank input, an active hold, an in-flight submit, or an already-successful claim.
     * Incomplete input is caught here so no call ever reaches the backend.
     */
    fun applyCode(
        input: String,
        source: ReferralClaimSource,
    ) {
        if (input.isBlank()) return
        if (_applyHeld.value) return
        if (_claim.value == ReferralClaimUiState.Submitting) return
        // A successful claim blocks further applies until resetClaim sets the state back to Idle.
        if (_claim.value is ReferralClaimUiState.Success) return
        if (isIncompleteReferralCode(input)) {
            _claim.value = ReferralClaimUiState.Error(ReferralClaimError.INCOMPLETE)
            return
        }
        // Set before launching, so a second tap that arrives before the coroutine runs is rejected
        // by the Submitting check.
        _claim.value = ReferralClaimUiState.Submitting
        viewModelScope.launch {
            val result = repository.claim(input, source)
            _claim.value = result.toUiState()
            if (result is ReferralClaimResult.RetryLater) {
                // Keep the extracted code so the claim can be retried later.
                ReferralCode.extract(input)?.let { code ->
                    repository.keepClaimForLater(code, source, result)
                }
                // A null, zero or negative Retry-After sets no hold.
                result.retryAfterSeconds?.takeIf { it > 0 }?.let(::holdApply)
            }
        }
    }

    private fun holdApply(seconds: Long) {
        // Cancelling the earlier hold lets a newer Retry-After restart the timer; otherwise the
        // older job could clear the flag before the new wait ends.
        applyHold?.cancel()
        _applyHeld.value = true
        applyHold =
            viewModelScope.launch {
                // A server value of 3600 seconds holds for only 600.
                delay(seconds.coerceAtMost(MAX_APPLY_HOLD_SECONDS).toDuration(DurationUnit.SECONDS))
                _applyHeld.value = false
            }
    }

    // Upper bound for how long a server Retry-After disables applying a code.
    private companion object {
        const val MAX_APPLY_HOLD_SECONDS = 600L
    }
}
