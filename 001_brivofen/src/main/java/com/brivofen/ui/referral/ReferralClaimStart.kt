package com.brivofen.ui.referral

/** Where the claim modal starts, with an optional code to prefill the field. */
data class ReferralClaimStart(
    val prefilledCode: String?,
)
