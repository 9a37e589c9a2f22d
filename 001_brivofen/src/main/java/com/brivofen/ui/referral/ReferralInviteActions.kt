package com.brivofen.ui.referral

/** Share/copy/QR action callbacks for the invite card. */
class ReferralInviteActions(
    val onCopyCode: () -> Unit,
    val onShare: () -> Unit,
    val onShowQr: () -> Unit,
    val onCopyLink: () -> Unit,
)
