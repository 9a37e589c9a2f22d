package com.brivofen.ui.auth

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Renders the account number in groups of four, separated by spaces (e.g.
 * `1234 5678 9012 3456`).
 *
 * The spaces exist purely at the presentation layer. [OffsetMapping] is what keeps the text
 * field's caret and selection coherent: without it, the caret would drift one space to the right
 * for every 4-digit group before the cursor.
 */
internal class AccountNumberGroupingTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val formatted = buildString {
            digits.forEachIndexed { index, char ->
                if (index > 0 && index % 4 == 0) append(' ')
                append(char)
            }
        }

        return TransformedText(
            text = AnnotatedString(formatted),
            offsetMapping = GroupedOffsetMapping(formatted, digits),
        )
    }
}

private class GroupedOffsetMapping(
    private val grouped: String,
    private val digits: String,
) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int {
        // Zero and negative offsets both map to the start of the text.
        if (offset <= 0) return 0
        // One space is inserted before every 4-digit group except the first, so `n` digits map to
        // `n + floor((n - 1) / 4)` characters in the formatted string (e.g. `(4) -> 4`,
        // `(5) -> 6`, `(8) -> 9`).
        return (offset + (offset - 1) / 4).coerceAtMost(grouped.length)
    }

    /**
     * For example, with `1234 5678 9`, formatted offsets 5 and 10 map back to digit offsets 4 and
     * 8. Clamping keeps the result within the original text.
     */
    override fun transformedToOriginal(offset: Int): Int {
        // Inverse of the function above: every 5 formatted characters correspond to 4 digits
        // followed by one space, so strip one digit per complete group seen so far.
        return (offset - offset / 5).coerceIn(0, digits.length)
    }
}
