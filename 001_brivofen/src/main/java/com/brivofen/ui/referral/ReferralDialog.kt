package com.brivofen.ui.referral

/** Which dialog the Referral screen is showing, if any. */
enum class ReferralDialog {
    /**
     * NONE means no dialog. The screen shows at most one dialog at a time.
     */
    NONE,
    CLAIM,
    QR,
    RULES,
    INTRO,
}
