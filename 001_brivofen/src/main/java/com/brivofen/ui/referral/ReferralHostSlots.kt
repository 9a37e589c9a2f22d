package com.brivofen.ui.referral

/**
 * The host-specific slots handed to the referral surfaces: whether the host is a TV,
 * an optional share launcher and an optional paywall opener.
 */
class ReferralHostSlots(
    val isTv: Boolean,
    val shareText: ((String) -> Unit)?,
    val onOpenPaywall: (() -> Unit)?,
)
