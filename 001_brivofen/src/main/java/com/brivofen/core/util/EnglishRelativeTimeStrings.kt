/*
 * Builds English relative-time phrases; minutes, hours and days share unit, which picks the
 * singular only for a count of exactly 1.
 */
package com.brivofen.core.util

internal object EnglishRelativeTimeStrings : RelativeTimeStrings {
    override fun justNow(past: Boolean): String = if (past) "just now" else "in less than a minute"

    override fun minutes(count: Int, past: Boolean): String = unit(count, "minute", "minutes", past)

    override fun hours(count: Int, past: Boolean): String = unit(count, "hour", "hours", past)

    override fun days(count: Int, past: Boolean): String = unit(count, "day", "days", past)

    private fun unit(
        count: Int,
        one: String,
        many: String,
        past: Boolean,
    ): String {
        val word = if (count == 1) one else many
        // Past reads "3 days ago", future "in 3 days".
        return if (past) "$count $word ago" else "in $count $word"
    }
}
