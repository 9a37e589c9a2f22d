package com.brivofen.ui.support

import com.brivofen.core.util.formatEpochMillisAsLocalTimestamp
import com.brivofen.data.diagnostics.DiagnosticEntry

private const val LEVEL_COLUMN = 9

private const val CATEGORY_COLUMN = 14

private const val DATE_DIGITS = 8

private const val TIME_DIGITS = 6

/**
 * Appends [entry] as one log line: `<local-stamp>  <LEVEL    >CATEGORY     message  field=value…`,
 * followed by its stack trace, if any, indented under the line.
 */
internal fun StringBuilder.appendEntry(entry: DiagnosticEntry) {
    append(formatEpochMillisAsLocalTimestamp(entry.timeMillis))
    // padEnd never truncates, so a name longer than its column shifts the later columns right.
    append("  ").append(entry.level.name.padEnd(LEVEL_COLUMN))
    append(entry.category.name.padEnd(CATEGORY_COLUMN))
    append(entry.message)
    entry.fields.forEach { (key, value) -> append("  ").append(key).append('=').append(value) }
    append('\n')
    entry.stackTrace?.lineSequence()?.forEach { line ->
        append("        ").append(line).append('\n')
    }
}

/**
 * Builds a filename-safe stamp for [epochMillis] from the digits of its local timestamp: the first
 * [DATE_DIGITS] digits, a dash, then the next [TIME_DIGITS] digits.
 */
internal fun fileStamp(epochMillis: Long): String {
    // Keeps only digits so timestamp separators never reach the filename; digits past the
    // fourteenth are dropped, and a shorter run yields shorter parts rather than an error.
    val digits = formatEpochMillisAsLocalTimestamp(epochMillis).filter { it.isDigit() }
    return "${digits.take(DATE_DIGITS)}-${digits.drop(DATE_DIGITS).take(TIME_DIGITS)}"
}
