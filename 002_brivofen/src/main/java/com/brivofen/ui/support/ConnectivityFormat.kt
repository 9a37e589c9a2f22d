package com.brivofen.ui.support

import com.brivofen.data.realdelay.RealDelayCell
import com.brivofen.data.realdelay.RealDelayEntry
import com.brivofen.data.realdelay.RealDelayOutcome
import com.brivofen.data.workingset.HotNode
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

// Shared value formatting. Pure: no UI state, no IO.

/** The one placeholder every blank value renders as, so "unset" reads identically everywhere. */
internal const val ABSENT = "—"

private const val SECONDS_PER_MINUTE = 60L
private const val SECONDS_PER_HOUR = 60L * SECONDS_PER_MINUTE
private const val SECONDS_PER_DAY = 24L * SECONDS_PER_HOUR

/**
 * `2026-05-11T08:15:19Z (in 4 d)`: the absolute UTC timestamp followed by the span relative to
 * [nowSeconds]. Non-positive epochs render as [ABSENT].
 */
internal fun utcWhen(epochSeconds: Long, nowSeconds: Long): String {
    // Zero and negative epochs mean unset, so an unset time never renders as the 1970 epoch start.
    if (epochSeconds <= 0L) return ABSENT
    val delta = epochSeconds - nowSeconds
    // A delta of exactly zero counts as future and reads "in 0 s".
    val relative = if (delta >= 0) {
        "in ${spanLabel(delta.toDuration(DurationUnit.SECONDS))}"
    } else {
        "${spanLabel((-delta).toDuration(DurationUnit.SECONDS))} ago"
    }
    return "${Instant.fromEpochSeconds(epochSeconds)} ($relative)"
}

/**
 * `"12 min"`-style magnitude of a span; negative spans read as zero, so callers phrase direction.
 */
internal fun spanLabel(span: Duration): String {
    val total = span.inWholeSeconds.coerceAtLeast(0L)
    // Each unit holds until twice the next one and truncates, so 119 s reads "119 s", 7199 s reads
    // "119 min" and 7200 s reads "2 h".
    return when {
        total < 2 * SECONDS_PER_MINUTE -> "$total s"
        total < 2 * SECONDS_PER_HOUR -> "${total / SECONDS_PER_MINUTE} min"
        total < 2 * SECONDS_PER_DAY -> "${total / SECONDS_PER_HOUR} h"
        else -> "${total / SECONDS_PER_DAY} d"
    }
}

/** Which concrete legs a hot node carries. */
internal fun hotLegs(node: HotNode): String = buildList {
    // Leg names always come in this fixed order. The string legs count only when non-blank, while
    // xdrive counts whenever it is non-null.
    if (!node.vless.isNullOrBlank()) add("xray")
    if (!node.vlessXhttp.isNullOrBlank()) add("xhttp")
    if (!node.hysteria2.isNullOrBlank()) add("hy2")
    if (!node.vlessBypass.isNullOrBlank()) add("bypass")
    if (node.xdrive != null) add("xdrive")
}.joinToString(" ").ifEmpty { "none" }

internal fun verdictLabel(entry: RealDelayEntry): String {
    val age = entry.at.elapsedNow()
    // A measurement reads "verified" for 15 minutes. A failure reads "failed" only when confirmed,
    // and only for 10 minutes. Anything older, and every other outcome, reads "unknown".
    return when {
        entry.outcome is RealDelayOutcome.Measured &&
            age <= 900_000L.toDuration(DurationUnit.MILLISECONDS) -> "verified"
        entry.outcome is RealDelayOutcome.Failed &&
            entry.confirmedFailure &&
            age <= 600_000L.toDuration(DurationUnit.MILLISECONDS) -> "failed"

        else -> "unknown"
    }
}

/** The report a recorded outcome renders to. */
internal fun realDelayOutcomeLabel(entry: RealDelayEntry): String = when (val outcome = entry.outcome) {
    is RealDelayOutcome.Measured -> "${outcome.warmMs} ms" +
        if (outcome.usedFallback) " (fallback origin)" else ""

    is RealDelayOutcome.Failed ->
        "${outcome.kind.name.lowercase()}${if (entry.confirmedFailure) " (confirmed)" else " (unconfirmed)"}"

    is RealDelayOutcome.NonSuccess -> "http ${outcome.httpStatus}"
    is RealDelayOutcome.Inconclusive -> "inconclusive ${outcome.reason.name.lowercase()}"
}

internal fun cellLabel(cell: RealDelayCell?): String = when (cell) {
    is RealDelayCell.Value -> "${cell.warmMs} ms"
    // Every grid state has its own label, and a server never swept reads "not swept" rather than
    // [ABSENT].
    RealDelayCell.Pending -> "… queued"
    RealDelayCell.Failed -> "— no answer"
    RealDelayCell.Unavailable -> "— no key"
    RealDelayCell.Excluded -> "~ estimate"
    null -> "not swept"
}

internal fun yesNo(value: Boolean): String = if (value) "yes" else "no"

/**
 * The id column's width for one group: the longest id in it, capped so a single outsized id
 * cannot push the facts far out.
 */
internal fun idColumn(ids: Collection<String>): Int = (ids.maxOfOrNull { it.length } ?: 0)
    .coerceAtMost(24)
