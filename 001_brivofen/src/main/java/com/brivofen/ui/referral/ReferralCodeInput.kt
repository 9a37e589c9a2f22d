package com.brivofen.ui.referral

import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.ui.text.TextRange

import com.brivofen.data.referral.ReferralCode

/** Characters per displayed group of a referral code. */
internal const val CODE_GROUP_LENGTH = 4

/** Shown between the groups of a referral code; never stored in the field. */
internal const val CODE_GROUP_SEPARATOR = "-"

/** True while [folded] is at most a full code long and uses only the code alphabet. */
internal fun isPartialReferralCode(folded: CharSequence): Boolean =
    folded.length <= 8 && folded.all { it in "0123456789ABCDEFGHJKMNPQRSTVWXYZ" }

/** True while the input folds to a partial code that is shorter than a full one. */
internal fun isIncompleteReferralCode(input: String): Boolean {
    val folded = ReferralCode.fold(input)
    // Strictly below 8, so a full-length code counts as complete and returns false. Characters
    // outside the alphabet also return false.
    return folded.length < 8 && isPartialReferralCode(folded)
}

/**
 * Replaces the whole buffer while keeping the caret and selection where they were. Each bound is remapped to the
 * length of the folded text before it, since a whole-field replace() would otherwise move them.
 */
internal fun TextFieldBuffer.replaceKeepingCursor(typed: String, folded: String) {
    // Each bound maps to the folded length of the text before it. Example: if the 5 characters
    // before the caret fold to 3, the caret moves to 3.
    val caret = ReferralCode.fold(typed.substring(0, selection.start)).length
    val selectionEnd = ReferralCode.fold(typed.substring(0, selection.end)).length
    // Both bounds are read before this, since replacing the whole buffer moves the selection.
    replace(0, length, folded)
    selection = TextRange(caret, selectionEnd)
}
