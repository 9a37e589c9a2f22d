/*
 * Renders diagnostic data as plain text on a StringBuilder. It writes section banners, label-value
 * lines, and one line per entry: timestamp, padded level and category, message, and key=value
 * fields, with any stack trace indented below. It also turns an instant into a digits-only stamp
 * for file names.
 */
package com.brivofen.ui.support

import com.brivofen.core.util.formatEpochMillisAsLocalTimestamp
import com.brivofen.data.diagnostics.DiagnosticEntry

/**
 * Level and category names are padded to these widths but never truncated, so a longer name pushes
 * the later columns right.
 */
private const val LEVEL_COLUMN = 9
private const val CATEGORY_COLUMN = 14

fun StringBuilder.reportSection(title: String) {
    append("\n---- ").append(title).append(" ----\n")
}

fun StringBuilder.reportLine(label: String, value: String) {
    append(label).append(": ").append(value).append('\n')
}

fun StringBuilder.appendEntry(entry: DiagnosticEntry) {
    append(formatEpochMillisAsLocalTimestamp(entry.timeMillis))
    append("  ").append(entry.level.name.padEnd(LEVEL_COLUMN))
    append(entry.category.name.padEnd(CATEGORY_COLUMN))
    append(entry.message)
    for ((key, value) in entry.fields) {
        append("  ").append(key).append('=').append(value)
    }
    append('\n')
    // A null stack trace adds nothing; otherwise every trace line goes on its own line, indented
    // eight spaces.
    entry.stackTrace?.lineSequence()?.forEach { trace ->
        append("        ").append(trace).append('\n')
    }
}

private const val DATE_DIGITS = 8
private const val TIME_DIGITS = 6

/** Formats an epoch-millis instant into a filesystem-safe stamp. */
internal fun fileStamp(epochMillis: Long): String {
    val digits = formatEpochMillisAsLocalTimestamp(epochMillis).filter(Char::isDigit)
    // Takes the first eight timestamp digits, then a hyphen, then the next six; any later digits
    // are dropped, and fewer digits give a shorter stamp.
    return digits.take(DATE_DIGITS) + "-" + digits.drop(DATE_DIGITS).take(TIME_DIGITS)
}
