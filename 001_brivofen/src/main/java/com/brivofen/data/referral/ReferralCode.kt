package com.brivofen.data.referral

/**
 * Referral codes: CODE_LENGTH characters of the Crockford base-32 alphabet, shown in groups of
 * four ("K7QM-3XPA"). Input is folded before it is checked: case and separators are dropped and
 * the look-alikes O, I and L read as 0, 1 and 1.
 */
object ReferralCode {
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private const val CODE_LENGTH = 8

    /** Candidates inside longer text, such as a pasted link or message. */
    private val candidate = Regex("[0-9A-Za-z]{4}[- ]?[0-9A-Za-z]{4}")

    /** [input] upper-cased, without separators and whitespace, look-alikes replaced. */
    fun fold(input: CharSequence): String = buildString {
        for (c in input.toString().uppercase()) {
            when {
                c == '-' || c.isWhitespace() -> Unit
                c == 'O' -> append('0')
                c == 'I' || c == 'L' -> append('1')
                else -> append(c)
            }
        }
    }

    /** The canonical code when [code] folds to a whole code, else null. */
    fun normalize(code: String?): String? =
        code?.let(::fold)?.takeIf { it.length == CODE_LENGTH && it.all { c -> c in ALPHABET } }

    /** The first whole code in [text]: the text itself, or one standing on its own inside it. */
    fun extract(text: String): String? =
        normalize(text) ?: candidate.findAll(text)
            .filter { m ->
                val before = text.getOrNull(m.range.first - 1)
                val after = text.getOrNull(m.range.last + 1)
                (before == null || !before.isLetterOrDigit()) && (after == null || !after.isLetterOrDigit())
            }
            .firstNotNullOfOrNull { normalize(it.value) }

    /** [code] in its shown form, in groups of four joined by a dash. */
    internal fun display(code: String): String = code.chunked(4).joinToString("-")
}
