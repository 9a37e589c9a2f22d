package com.brivofen.ui.referral

import androidx.compose.foundation.text.input.InputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.foundation.text.input.placeCursorAtEnd

import com.brivofen.data.referral.ReferralCode

/**
 * Keeps the field holding the folded form of a referral code. Partial codes are folded in place, a code found in
 * longer pasted text replaces the whole field, and an edit that would grow a complete code past its length is
 * reverted.
 */
object ReferralCodeInputTransformation : InputTransformation {
    override fun TextFieldBuffer.transformInput() {
        val typed = asCharSequence().toString()
        val folded = ReferralCode.fold(typed)
        if (isPartialReferralCode(folded)) {
            // Partial input: store the folded form, keeping the caret in place.
            if (folded != typed) replaceKeepingCursor(typed, folded)
            return
        }
        // Only reached when the folded text is too long for a code or has characters outside the
        // alphabet.
        val extracted = ReferralCode.extract(typed)
        if (extracted != null) {
            replace(0, length, extracted)
            // The old caret position has no meaning in the extracted code, so the caret goes to
            // the end.
            placeCursorAtEnd()
            return
        }
        // Nothing extractable and the folded text is too long for a code: if the field held a complete code
        // before this edit, reject the edit.
        if (folded.all { it in "0123456789ABCDEFGHJKMNPQRSTVWXYZ" } && ReferralCode.fold(originalText).length == 8) {
            // If this is not reached, the edit stays as typed and is not folded.
            revertAllChanges()
        }
    }
}
