package com.brivofen.ui.referral

/**
 * The dialog's state in one passable object.
 */
data class ReferralClaimDialogModel(
    val state: ReferralClaimUiState,
    val promisesBonus: Boolean,
    val canChoosePlan: Boolean,
    val applyHeld: Boolean = false,
    val fromLink: Boolean = false,
    /** The friend bonus in days, when known. */
    val friendBonusDays: Int? = null,
)
