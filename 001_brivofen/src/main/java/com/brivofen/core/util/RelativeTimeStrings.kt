package com.brivofen.core.util

/**
 * Relative-time phrasing for one locale: number words and plural forms. Choosing the unit that
 * fits a duration is done by [formatRelativeIsoUtc].
 */
internal interface RelativeTimeStrings {
    /** Phrase for under a minute. */
    fun justNow(past: Boolean): String

    /**
     * When called from relativeLabel, count is always at least 1, and past is false for future
     * times.
     */
    fun minutes(count: Int, past: Boolean): String

    fun hours(count: Int, past: Boolean): String

    fun days(count: Int, past: Boolean): String
}
