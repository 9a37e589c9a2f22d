package com.brivofen.ui.referral

import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.foundation.text.input.insert

/**
 * Display only: shows a partial code longer than one group with a separator after the first group. The separator
 * is never stored in the field's text.
 */
object ReferralCodeOutputTransformation : OutputTransformation {
    override fun TextFieldBuffer.transformOutput() {
        // Only partial codes over one group get the separator. Example: "ABCDE" shows as "ABCD-E",
        // while "ABCD" shows with no trailing separator.
        if (length > CODE_GROUP_LENGTH && isPartialReferralCode(asCharSequence())) {
            insert(CODE_GROUP_LENGTH, CODE_GROUP_SEPARATOR)
        }
    }
}
