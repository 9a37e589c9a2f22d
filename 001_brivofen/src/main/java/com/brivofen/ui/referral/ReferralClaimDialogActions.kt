package com.brivofen.ui.referral

/**
 * Actions handed to [ReferralClaimDialog], grouped into one object; [onEdited] runs whenever the
 * code field reports an edit.
 */
class ReferralClaimDialogActions(
    val onApply: () -> Unit,
    val onEdited: () -> Unit,
    val onDismiss: () -> Unit,
    val onChoosePlan: () -> Unit,
)
