/*
 * Builds Arabic relative-time phrases: minutes, hours and days each pass their ArabicUnit word
 * forms to format, which chooses a past or future prefix and then the form by count.
 */
package com.brivofen.core.util

/** Arabic, whose unit word depends on whether the count is 1, 2, 3..10 or more. */
internal object ArabicRelativeTimeStrings : RelativeTimeStrings {
    private val minute = ArabicUnit("دقيقة", "دقيقتين", "دقائق", "دقيقة")
    private val hour = ArabicUnit("ساعة", "ساعتين", "ساعات", "ساعة")
    private val day = ArabicUnit("يوم", "يومين", "أيام", "يوم")

    override fun justNow(past: Boolean): String = if (past) "الآن" else "خلال أقل من دقيقة"

    override fun minutes(count: Int, past: Boolean): String = format(count, minute, past)

    override fun hours(count: Int, past: Boolean): String = format(count, hour, past)

    override fun days(count: Int, past: Boolean): String = format(count, day, past)

    private fun format(
        count: Int,
        unit: ArabicUnit,
        past: Boolean,
    ): String {
        val prefix = if (past) "قبل" else "خلال"
        return when {
            // Counts 1 and 2 print no numeral; the singular or dual word alone carries the number.
            count == 1 -> "$prefix ${unit.one}"
            count == 2 -> "$prefix ${unit.two}"
            // Covers 3..10 and any count below 1; e.g. 45 minutes falls to the many-form.
            count <= 10 -> "$prefix $count ${unit.few}"
            else -> "$prefix $count ${unit.many}"
        }
    }
}
