package com.brivofen.ui.referral.intro

/**
 * Numbers shown by the referral intro: the code display, the reward
 * days for the friend and for the user, the yearly cap and whether
 * the user is notified.
 */
data class ReferralIntroNumbers(
    val codeDisplay: String?,
    val friendDays: Int?,
    val yourDays: Int?,
    val yearCap: Int?,
    val notifies: Boolean = true,
)
