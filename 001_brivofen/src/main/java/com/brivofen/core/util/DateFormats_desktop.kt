package com.brivofen.core.util

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.abs

/** Invariant timestamp pattern; applied in the system timezone. */
private val LOCAL_TIMESTAMP: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)

/**
 * These are matched against Locale.language, the bare language subtag, so regional variants such
 * as ru-RU or zh-TW match too.
 */
private const val RUSSIAN_LANGUAGE = "ru"

private const val ARABIC_LANGUAGE = "ar"

private const val CHINESE_LANGUAGE = "zh"

/** Milliseconds per second. */
private const val MILLIS_PER_SECOND = 1_000L

private const val SECONDS_PER_MINUTE = 60L

private const val SECONDS_PER_HOUR = 3_600L

private const val SECONDS_PER_DAY = 86_400L

/**
 * Seven days. At or beyond this distance, the label switches to an absolute date.
 */
private const val SECONDS_PER_WEEK = 604_800L

/** Powers of ten used to split counts into units, tens and hundreds. */
internal const val TEN = 10

internal const val HUNDRED = 100

/**
 * Russian plural exception: counts ending in 11–14 always take the many-form, even though their
 * last digit is 1–4.
 */
internal const val RU_TEEN_FIRST = 11

internal const val RU_TEEN_LAST = 14

/**
 * Lower bound of the Russian "few" bucket: "2, 3 or 4" — both ends (2 and 4) count, so the last
 * digit runs [RU_FEW_FIRST]..[RU_FEW_LAST] inclusive and 5 tips into "many".
 */
internal const val RU_FEW_FIRST = 2

internal const val RU_FEW_LAST = 4

/**
 * Arabic's "few" bucket covers counts 3..10 (`count <= 10`); above that the many-form applies.
 */
private const val AR_FEW_LAST = 10

/** Relative label for an ISO-8601 timestamp; supports English, Russian, Arabic and Chinese numeric forms. */
fun formatRelativeIsoUtc(iso: String?): String? {
    if (iso.isNullOrBlank()) return null
    // Instant.parse throws on malformed text, and runCatching turns that into null instead of
    // letting it propagate.
    return runCatching {
        val instant = Instant.parse(iso)
        // A positive delta means the timestamp lies in the past. A future timestamp gives a
        // negative delta.
        val deltaMs = System.currentTimeMillis() - instant.toEpochMilli()
        relativeLabel(deltaMs, instant)
    }.getOrNull()
}

/** The system-local calendar date of a timestamp, medium-styled in the supplied locale. */
fun formatEpochSecondsAsLocalDate(
    epochSeconds: Long,
    localeTag: String,
): String =
    DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.forLanguageTag(localeTag))
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochSecond(epochSeconds))

/** A calendar date, medium-styled in the supplied locale with an ISO fallback. */
fun formatCalendarDate(
    year: Int,
    month: Int,
    day: Int,
    localeTag: String,
): String {
    // LocalDate.of throws for impossible dates such as month 13 or February 30. Those fall back to
    // the unlocalized ISO string.
    val date = runCatching { LocalDate.of(year, month, day) }.getOrNull()
    if (date == null) return isoCalendarDate(year, month, day)
    return DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.forLanguageTag(localeTag))
        .format(date)
}

/** A local timestamp that uses one invariant format for every locale. */
fun formatEpochMillisAsLocalTimestamp(epochMillis: Long): String =
    LOCAL_TIMESTAMP
        .withZone(ZoneId.systemDefault())
        .format(Instant.ofEpochMilli(epochMillis))

/** Shared seconds → largest-unit rendering. */
private fun relativeLabel(
    deltaMs: Long,
    instant: Instant,
): String {
    val s = relativeStringsForDefaultLocale()
    // A delta of exactly zero counts as past.
    val past = deltaMs >= 0
    // Integer division truncates, so 119 s gives 1 minute and 7,199 s gives 1 hour. Each band
    // therefore passes a count of at least 1.
    val sec = abs(deltaMs) / MILLIS_PER_SECOND
    // The bands must stay in ascending order, because each test relies on the earlier ones having
    // failed.
    return when {
        sec < SECONDS_PER_MINUTE -> s.justNow(past)
        sec < SECONDS_PER_HOUR -> s.minutes((sec / SECONDS_PER_MINUTE).toInt(), past)
        sec < SECONDS_PER_DAY -> s.hours((sec / SECONDS_PER_HOUR).toInt(), past)
        // Day counts here run 1..6. At 604,800 s and beyond, the label goes to absoluteDate.
        sec < SECONDS_PER_WEEK -> s.days((sec / SECONDS_PER_DAY).toInt(), past)
        else -> absoluteDate(instant)
    }
}

/** Anything a week or more away shows a plain medium date. */
private fun absoluteDate(instant: Instant): String =
    DateTimeFormatter
        .ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.getDefault())
        .withZone(ZoneId.systemDefault())
        .format(instant)

/** Resolves the relative-time phrasing for the JVM default locale ([Locale.getDefault]).
 * Unsupported languages fall back to English. */
private fun relativeStringsForDefaultLocale(): RelativeTimeStrings =
    when (Locale.getDefault().language) {
        ARABIC_LANGUAGE -> ArabicRelativeTimeStrings
        RUSSIAN_LANGUAGE -> RussianRelativeTimeStrings
        CHINESE_LANGUAGE -> ChineseRelativeTimeStrings
        else -> EnglishRelativeTimeStrings
    }
