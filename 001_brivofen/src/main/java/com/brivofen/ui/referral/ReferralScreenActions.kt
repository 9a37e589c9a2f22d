package com.brivofen.ui.referral

/** Named action callbacks for [ReferralScreen]. Back is a required slot. */
class ReferralScreenActions(
    val onBack: () -> Unit,
    val onRetry: () -> Unit,
    val invite: ReferralInviteActions,
    val onEnterCode: () -> Unit,
    val onHowItWorks: () -> Unit,
    val onRules: () -> Unit,
)
