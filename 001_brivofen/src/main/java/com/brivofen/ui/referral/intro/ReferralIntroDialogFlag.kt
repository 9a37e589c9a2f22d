package com.brivofen.ui.referral.intro

/**
 * Predicate that hands the flag value back unchanged.
 */
internal val referralIntroFlagIsSet: suspend (Boolean) -> Boolean = { it }
