package com.brivofen.ui.referral.intro

import androidx.compose.runtime.Immutable

/**
 * Referral code and the optional day counts shown on the intro screens.
 */
@Immutable
internal data class IntroContent(
    val code: String,
    val friendDays: Int?,
    val yourDays: Int?,
    val yearCap: Int?,
    val notifies: Boolean,
)
