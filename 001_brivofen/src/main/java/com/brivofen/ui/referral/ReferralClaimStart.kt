package com.brivofen.ui.referral

/** Where the claim modal starts, with an optional code to prefill the field. */
internal data class ReferralClaimStart(
    val prefilledCode: String?,
)
