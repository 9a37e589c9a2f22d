/*
 * Converts a core referral claim outcome into screen state. Applied results become Success,
 * carrying the largest positive per-plan bonus. Refused and RetryLater results both become Error
 * with a fixed key, so the screen sees one error type whatever the source. A composable helper
 * builds the referral view model from the UI graph found in the current composition.
 */
package com.brivofen.ui.referral

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel

import com.brivofen.data.referral.ReferralClaimResult
import com.brivofen.data.referral.ReferralRefusal
import com.brivofen.data.referral.ReferralRetryReason
import com.brivofen.ui.di.LocalUiGraph

/**
 * Maps a core [ReferralClaimResult] into the screen's [ReferralClaimUiState].
 *
 * Refusal and retry reasons map to stable [ReferralClaimError] keys.
 */
internal fun ReferralClaimResult.toUiState(): ReferralClaimUiState = when (this) {
    is ReferralClaimResult.Applied -> {
        // This takes the highest days value across plans, or null when the list is empty or that
        // maximum is not positive; for example, days [0, 7, 3] gives 7 and [0, 0] gives null.
        val bonus = bonusByPlan.maxOfOrNull { it.days }?.takeIf { it > 0 }
        // An empty bonus list counts as confirmed; otherwise at least one plan must grant days.
        val confirmed = bonusByPlan.isEmpty() || bonusByPlan.any { it.days > 0 }
        // For an empty bonus list, this yields bonusExpected true while maxBonusDays is null.
        ReferralClaimUiState.Success(
            newlyAttributed = newlyAttributed,
            maxBonusDays = bonus,
            bonusExpected = confirmed,
        )
    }
    is ReferralClaimResult.Refused -> ReferralClaimUiState.Error(reason.toClaimError())
    is ReferralClaimResult.RetryLater -> ReferralClaimUiState.Error(reason.toClaimError())
}

/**
 * Because this when has no else branch, any new refusal value must be mapped here before the code
 * compiles.
 */
private fun ReferralRefusal.toClaimError(): ReferralClaimError = when (this) {
    ReferralRefusal.INVALID_CODE -> ReferralClaimError.INVALID
    ReferralRefusal.CODE_NOT_FOUND -> ReferralClaimError.NOT_FOUND
    ReferralRefusal.OWN_CODE -> ReferralClaimError.OWN_CODE
    ReferralRefusal.ALREADY_ATTRIBUTED -> ReferralClaimError.ALREADY_APPLIED
    ReferralRefusal.NOT_ELIGIBLE -> ReferralClaimError.NOT_ELIGIBLE
    ReferralRefusal.PROGRAM_DISABLED -> ReferralClaimError.PROGRAM_DISABLED
    ReferralRefusal.NOT_AVAILABLE -> ReferralClaimError.NOT_AVAILABLE
}

private fun ReferralRetryReason.toClaimError(): ReferralClaimError = when (this) {
    ReferralRetryReason.RATE_LIMITED -> ReferralClaimError.RATE_LIMITED
    ReferralRetryReason.SIGN_IN_REQUIRED -> ReferralClaimError.SIGN_IN_REQUIRED
    // These three transient reasons collapse into one key, so the screen cannot tell network,
    // server and temporary outages apart.
    ReferralRetryReason.TEMPORARILY_UNAVAILABLE,
    ReferralRetryReason.NETWORK,
    ReferralRetryReason.SERVER,
    -> ReferralClaimError.UNAVAILABLE
}

/** Resolves [ReferralViewModel] from the app graph. */
@Composable
fun rememberReferralViewModel(): ReferralViewModel {
    // The graph is read during composition, but the initializer runs only when no view model
    // exists yet for the current owner.
    val graph = LocalUiGraph.current
    return viewModel(
        initializer = { ReferralViewModel(graph) },
    )
}
