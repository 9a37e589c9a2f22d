package com.brivofen.ui.referral

/** Copy feedback of the Referral screen: whether the code, the link or the invitation was copied. */
data class ReferralCopiedState(
    val code: Boolean = false,
    val link: Boolean = false,
    val invitation: Boolean = false,
)
