package com.brivofen.ui.referral

/** State of claiming a referral code. */
sealed interface ReferralClaimUiState {

    /**
     * No claim tried yet. Because the interface is sealed, a claim can only be Idle, Submitting,
     * Success or Error.
     */
    data object Idle : ReferralClaimUiState

    data object Submitting : ReferralClaimUiState

    /**
     * The claim went through.
     *
     * - [newlyAttributed] - this claim created the attribution;
     * - [maxBonusDays] - the maximum bonus in days, or `null` if it is not known;
     * - [bonusExpected] - a bonus is still expected.
     */
    data class Success(
        val newlyAttributed: Boolean,
        val maxBonusDays: Int?,
        val bonusExpected: Boolean,
    ) : ReferralClaimUiState

    /**
     * The claim failed, and reason says why.
     */
    data class Error(val reason: ReferralClaimError) : ReferralClaimUiState
}
