package com.brivofen.ui.referral

/** Typed failure of a referral code claim. */
enum class ReferralClaimError {
    INCOMPLETE,
    INVALID,
    NOT_FOUND,
    OWN_CODE,
    ALREADY_APPLIED,
    NOT_ELIGIBLE,
    PROGRAM_DISABLED,
    UNAVAILABLE,
    RATE_LIMITED,
    SIGN_IN_REQUIRED,
    NOT_AVAILABLE,
}
