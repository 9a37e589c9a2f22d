/*
 * Turns epoch values, ISO-8601 UTC strings and calendar fields into display text, mostly in the
 * system default time zone. The relative formatter parses an instant, measures its distance from
 * the current clock and passes the delta to relativeLabel, which picks a phrase set by default
 * language or falls back to a medium localized date. The day-month formatter derives its pattern
 * from the locale's short date pattern with the year cut out.
 */
package com.brivofen.core.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.abs

/**
 * The zone is attached because an Instant alone has no calendar fields and could not fill the
 * yyyy-MM-dd pattern.
 */
fun formatEpochMillisAsLocalTimestamp(epochMillis: Long): String =
    LOCAL_TIMESTAMP.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(epochMillis))

fun formatRelativeIsoUtc(iso: String?): String? {
    if (iso.isNullOrBlank()) return null
    // Any exception from parsing or formatting yields null instead of propagating.
    return runCatching {
        val instant = Instant.parse(iso)
        // A positive delta means the instant lies in the past; future instants give a negative
        // delta.
        val deltaMs = System.currentTimeMillis() - instant.toEpochMilli()
        relativeLabel(deltaMs, instant)
    }.getOrNull()
}

fun formatEpochSecondsAsLocalDate(epochSeconds: Long, localeTag: String): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.forLanguageTag(localeTag))
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochSecond(epochSeconds))

fun formatEpochSecondsAsLocalDateTime(epochSeconds: Long, localeTag: String): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(Locale.forLanguageTag(localeTag))
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochSecond(epochSeconds))

fun formatEpochSecondsAsLocalDayMonth(epochSeconds: Long, localeTag: String): String {
    val locale = Locale.forLanguageTag(localeTag)
    return DateTimeFormatter.ofPattern(dayMonthPattern(locale), locale)
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochSecond(epochSeconds))
}

private fun dayMonthPattern(locale: Locale): String {
    val shortPattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
        FormatStyle.SHORT,
        null,
        IsoChronology.INSTANCE,
        locale,
    )
    // For a short pattern "M/d/yy" the match "/yy" ends the string and is removed, leaving "M/d",
    // which then becomes "MM/dd"; a middle match such as ".yy." shrinks to ".".
    return shortPattern
        .replace(YEAR_FIELD) { match ->
            // A year at either edge is dropped with its separators; inside, the leading separator is kept.
            if (match.range.first == 0 || match.range.last == shortPattern.lastIndex) {
                ""
            } else {
                match.value.takeWhile { it != 'y' && it != 'u' }
            }
        }
        .trim()
        .replace(DAY_FIELD, "dd")
        .replace(MONTH_FIELD, "MM")
}

fun formatCalendarDate(
    year: Int,
    month: Int,
    day: Int,
    localeTag: String,
): String {
    // Invalid fields such as month 13 or February 30 make LocalDate.of throw, so the ISO fallback
    // is used.
    val date = runCatching { LocalDate.of(year, month, day) }.getOrNull()
        ?: return isoCalendarDate(year, month, day)
    return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.forLanguageTag(localeTag))
        .format(date)
}

private fun relativeLabel(deltaMs: Long, instant: Instant): String {
    val relative = relativeStringsForDefaultLocale()
    val inPast = deltaMs >= 0
    // Integer division truncates: 90,000 ms gives 90 s, which falls in the minute band as 1
    // minute.
    val absSec = abs(deltaMs) / MILLIS_PER_SECOND
    return when {
        absSec < SECONDS_PER_MINUTE -> relative.justNow(inPast)
        absSec < SECONDS_PER_HOUR -> relative.minutes((absSec / SECONDS_PER_MINUTE).toInt(), inPast)
        absSec < SECONDS_PER_DAY -> relative.hours((absSec / SECONDS_PER_HOUR).toInt(), inPast)
        // Seven days (604,800 s) or more switches to an absolute date.
        absSec < SECONDS_PER_WEEK -> relative.days((absSec / SECONDS_PER_DAY).toInt(), inPast)
        else -> absoluteDate(instant)
    }
}

private fun absoluteDate(instant: Instant): String =
    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.getDefault())
        .withZone(ZoneId.systemDefault())
        .format(instant)

/**
 * Only the language subtag is compared, so every region of "ru", "ar" or "zh" shares one phrase
 * set; other languages use English.
 */
private fun relativeStringsForDefaultLocale(): RelativeTimeStrings =
    when (Locale.getDefault().language) {
        RUSSIAN_LANGUAGE -> RussianRelativeTimeStrings
        ARABIC_LANGUAGE -> ArabicRelativeTimeStrings
        CHINESE_LANGUAGE -> ChineseRelativeTimeStrings
        else -> EnglishRelativeTimeStrings
    }

private val LOCAL_TIMESTAMP =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)
/**
 * The year match also takes the non-letter separators around it, but not apostrophes, so quoted
 * literals are not cut.
 */
private val YEAR_FIELD = Regex("[^\\p{IsAlphabetic}']*[yu]+[^\\p{IsAlphabetic}']*")
private val DAY_FIELD = Regex("d+")
/**
 * Both format (M) and standalone (L) month letters collapse to a two-digit MM.
 */
private val MONTH_FIELD = Regex("[ML]+")
private const val RUSSIAN_LANGUAGE = "ru"
private const val ARABIC_LANGUAGE = "ar"
private const val CHINESE_LANGUAGE = "zh"
private const val MILLIS_PER_SECOND = 1_000L
private const val SECONDS_PER_MINUTE = 60L
private const val SECONDS_PER_HOUR = 3_600L
private const val SECONDS_PER_DAY = 86_400L
private const val SECONDS_PER_WEEK = 604_800L
internal const val TEN = 10
internal const val HUNDRED = 100
internal const val RU_TEEN_FIRST = 11
internal const val RU_TEEN_LAST = 14
internal const val RU_FEW_FIRST = 2
internal const val RU_FEW_LAST = 4
private const val AR_FEW_LAST = 10
