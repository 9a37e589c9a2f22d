package com.brivofen.ui.platform.update

/**
 * Orders two release versions so the updater upgrades only to something *newer* than what is installed.
 *
 * An unparseable tag makes [isNewer] return `false`, so no update is offered and the app keeps its
 * working version.
 *
 * The rules are simple: dotted numeric components compared left to right, a trailing pre-release tag
 * sorting *below* the release it names (`1.4.0-beta` is an update over `1.3.6`, and is superseded by
 * `1.4.0`).
 *
 * No I/O, no platform calls.
 */
internal object UpdateVersion {

    /** `true` when [candidate] is a strictly newer version than [installed]. Unparseable means `false`. */
    fun isNewer(candidate: String, installed: String): Boolean =
        compare(candidate, installed)?.let { it > EQUAL } ?: false

    /**
     * Compares two versions, returning the usual sign convention (negative / zero / positive), or
     * `null` when either is not a version this can order.
     */
    private fun compare(left: String, right: String): Int? {
        // Either side unparseable gives null, which isNewer turns into false.
        val parsedLeft = parse(left) ?: return null
        val parsedRight = parse(right) ?: return null

        // Numbers decide first and the suffix only breaks a tie, so 1.4.0-beta still ranks above
        // 1.3.6.
        val numeric = compareNumbers(parsedLeft.numbers, parsedRight.numbers)
        if (numeric != EQUAL) return numeric

        return comparePreRelease(parsedLeft.preRelease, parsedRight.preRelease)
    }

    private fun compareNumbers(left: List<Int>, right: List<Int>): Int {
        val width = maxOf(left.size, right.size)
        for (index in 0 until width) {
            // Missing components count as zero: 1.4 equals 1.4.0, and 1.4.1 ranks above 1.4.
            val leftPart = left.getOrElse(index) { EQUAL }
            val rightPart = right.getOrElse(index) { EQUAL }
            if (leftPart != rightPart) return if (leftPart > rightPart) HIGHER else LOWER
        }
        return EQUAL
    }

    // A tag without a suffix is the release itself, which sorts above any pre-release of it.
    private fun comparePreRelease(left: String?, right: String?): Int = when {
        left == null && right == null -> EQUAL
        left == null -> HIGHER
        right == null -> LOWER
        else -> left.compareTo(right, ignoreCase = true).coerceIn(LOWER, HIGHER)
    }

    private fun parse(version: String): Parsed? {
        // Surrounding whitespace is dropped, so a tag read with a trailing newline still parses.
        val trimmed = version.trim()
        // Only the first '-' splits: 1.4.0-rc-2 gives core 1.4.0 and tag rc-2.
        val core = trimmed.substringBefore(PRE_RELEASE_SEPARATOR)
        // Every component numeric, or the version is not orderable: "1.a.0" is refused rather than
        // coerced to zero, because coercing it could quietly rank a newer release below the installed one.
        val numbers = core.split(PART_SEPARATOR).map { it.toIntOrNull() ?: return null }
        if (numbers.isEmpty()) return null

        // A bare trailing '-' yields a blank tag, treated as none, so 1.4.0- equals 1.4.0.
        val preRelease = trimmed.substringAfter(PRE_RELEASE_SEPARATOR, missingDelimiterValue = "")
            .ifBlank { null }
        return Parsed(numbers, preRelease)
    }

    private data class Parsed(val numbers: List<Int>, val preRelease: String?)

    private const val PART_SEPARATOR = '.'
    private const val PRE_RELEASE_SEPARATOR = '-'
    private const val HIGHER = 1
    private const val LOWER = -1
    private const val EQUAL = 0
}
