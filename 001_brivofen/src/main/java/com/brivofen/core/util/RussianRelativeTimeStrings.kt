/*
 * Builds Russian relative-time phrases: each unit hands unit its one, few and many forms, which
 * pluralForm chooses between before the count gets a past suffix or future prefix.
 */
package com.brivofen.core.util

/**
 * Russian, with the three-bucket plural (1 / 2-4 / 5-0) and the 11-14 exception.
 */
internal object RussianRelativeTimeStrings : RelativeTimeStrings {
    override fun justNow(past: Boolean): String = if (past) "только что" else "меньше чем через минуту"

    override fun minutes(count: Int, past: Boolean): String =
        unit(count, "минуту", "минуты", "минут", past)

    override fun hours(count: Int, past: Boolean): String =
        unit(count, "час", "часа", "часов", past)

    override fun days(count: Int, past: Boolean): String =
        unit(count, "день", "дня", "дней", past)

    private fun unit(
        count: Int,
        one: String,
        few: String,
        many: String,
        past: Boolean,
    ): String {
        val word = pluralForm(count, one, few, many)
        return if (past) "$count $word назад" else "через $count $word"
    }

    /** Slavic plural rules: 1 one-form, 2-4 genitive, 5-0 and 11-14 many-form. */
    private fun pluralForm(count: Int, one: String, few: String, many: String): String =
        when {
            // Checked first so endings 11–14, e.g. 112, take many before their last digit could
            // match.
            count % HUNDRED in RU_TEEN_FIRST..RU_TEEN_LAST -> many
            count % TEN == 1 -> one
            // Last digit 2–4, e.g. 23, gives few; 0 and 5–9, e.g. 25, fall to many.
            count % TEN in RU_FEW_FIRST..RU_FEW_LAST -> few
            else -> many
        }
}
