package com.brivofen.core.util

/** Chinese has no plural forms, so there is a single phrasing for every count. */
internal object ChineseRelativeTimeStrings : RelativeTimeStrings {
    override fun justNow(past: Boolean): String = if (past) "刚刚" else "不到一分钟"

    override fun minutes(count: Int, past: Boolean): String = unit(count, "分钟", past)

    override fun hours(count: Int, past: Boolean): String = unit(count, "小时", past)

    override fun days(count: Int, past: Boolean): String = unit(count, "天", past)

    /**
     * The count sits directly against the unit with no space, and the suffix gives the direction.
     * For example, minutes(5, true) gives "5分钟前".
     */
    private fun unit(
        count: Int,
        word: String,
        past: Boolean,
    ): String = if (past) "$count${word}前" else "$count${word}后"
}
