package com.brivofen.ui.referral

// Text formatting helpers for the referral screens:
// * a number is kept on the same line as the word that follows it;
// * referral codes are spelled out one character at a time for TalkBack.

private const val NO_BREAK_SPACE = '\u00A0'

/**
 * Captures the digit so the replacement keeps it; only one plain space right after a digit
 * matches, not a tab or a second space.
 */
private val NUMBER_AND_UNIT = Regex("""(\d) """)

// Replaces the space after each digit with a non-breaking space, so
// "10 GB" never wraps between the number and its unit.
fun String.withUnbreakableNumbers(): String = replace(NUMBER_AND_UNIT, "\$1$NO_BREAK_SPACE")

// Code for TalkBack: only letters and digits, separated by spaces so each
// character is read out separately instead of as one word.
fun referralCodeSpoken(code: String): String = code
    .filter(Char::isLetterOrDigit)
    .toList()
    .joinToString(" ")
