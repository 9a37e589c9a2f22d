package com.brivofen.ui.referral

import com.brivofen.data.referral.ReferralState

/**
 * The projection the screen body renders — [ReferralState] plus whether sharing is
 * available and the per-item "Copied" state.
 */
data class ReferralScreenModel(
    val state: ReferralState,
    val canShare: Boolean,
    val copied: ReferralCopiedState = ReferralCopiedState(),
)
