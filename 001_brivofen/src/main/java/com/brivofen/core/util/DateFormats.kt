package com.brivofen.core.util

import kotlin.time.ExperimentalTime
import kotlin.time.Instant

/** Width of a four-digit ISO year and of a zero-padded two-digit ISO month/day. */
private const val ISO_YEAR_DIGITS = 4

/**
 * padStart only adds zeros and never truncates, so month 3 becomes "03" and year 987 becomes
 * "0987", while year 12345 stays five digits.
 */
private const val ISO_FIELD_DIGITS = 2

/**
 * The UTC calendar day of a timestamp, as `yyyy-MM-dd`.
 */
@OptIn(ExperimentalTime::class)
fun formatEpochSecondsAsIsoDate(epochSeconds: Long): String =
    Instant
        .fromEpochSeconds(epochSeconds)
        .toString()
        .substringBefore('T')

/**
 * A calendar date as `yyyy-MM-dd`, with 1-based month and day.
 */
fun isoCalendarDate(
    year: Int,
    month: Int,
    day: Int,
): String =
    "${year.padded(ISO_YEAR_DIGITS)}-" +
        "${month.padded(ISO_FIELD_DIGITS)}-" +
        day.padded(ISO_FIELD_DIGITS)

/** Zero-pads the number on the left to [digits] characters. */
private fun Int.padded(digits: Int): String = toString().padStart(digits, '0')
