package com.brivofen.data.auth

/**
 * The account number is the whole credential of an account-number account: 16 digits, the last of
 * which is a Luhn check digit, so a single mistyped digit or two swapped neighbours are caught
 * before the number is sent. It is shown in groups of four.
 */
object AccountNumber {

    const val LENGTH = 16
    private const val GROUP = 4

    /** Keeps the digits only, so pasted text with spaces or dashes still reads as a number. */
    fun normalize(raw: String): String = raw.filter { it in '0'..'9' }

    /** True for a normalized number of [LENGTH] digits whose check digit holds. */
    fun isValid(normalized: String): Boolean =
        normalized.length == LENGTH && normalized.all { it in '0'..'9' } && luhnSum(normalized) % 10 == 0

    /** "1234567812345670" -> "1234 5678 1234 5670"; any length is grouped the same way. */
    fun group(number: String): String = number.chunked(GROUP).joinToString(" ")

    /** The number as the account screen shows it before a reveal: only its last four digits. */
    fun maskedLast4(last4: String): String =
        List(LENGTH / GROUP - 1) { "••••" }.plus(last4).joinToString(" ")

    /** Luhn: every second digit from the right is doubled (minus 9 when over 9), then all are summed. */
    private fun luhnSum(digits: String): Int = digits.reversed().withIndex().sumOf { (i, c) ->
        val d = c - '0'
        if (i % 2 == 1) (d * 2).let { if (it > 9) it - 9 else it } else d
    }
}
