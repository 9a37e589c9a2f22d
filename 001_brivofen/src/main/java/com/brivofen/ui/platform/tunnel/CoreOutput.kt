package com.brivofen.ui.platform.tunnel

import kotlin.text.Regex

internal class CoreOutput {

    // The run whose lines are kept; lines from any other owner are dropped.
    private var owner: Any? = null

    private val tail = ArrayDeque<String>()
    /**
     * Notable lines outlive the tail: a certificate error 60 lines back has left the 40-line tail
     * but stays among the 100 notable lines.
     */
    private val notable = ArrayDeque<String>()

    // Starts fresh buffers for [newOwner].
    fun reset(newOwner: Any) {
        synchronized(this) {
            owner = newOwner
            tail.clear()
            notable.clear()
        }
    }

    // Keeps [line] only if it came from the current owner. The tail holds the last TAIL_LINES lines;
    // lines matching NOTABLE are also kept, up to NOTABLE_LINES.
    fun remember(from: Any, line: String) {
        synchronized(this) {
            // Identity check: late lines from an earlier run, arriving after reset(), are dropped.
            if (from !== owner) {
                return
            }
            tail.addLast(line)
            while (tail.size > TAIL_LINES) tail.removeFirst()
            if (NOTABLE.containsMatchIn(line)) {
                notable.addLast(line)
                while (notable.size > NOTABLE_LINES) notable.removeFirst()
            }
        }
    }

    /**
     * Every notable line also enters the tail, so an empty tail means nothing is retained.
     */
    fun isEmpty(): Boolean = synchronized(this) { tail.isEmpty() }

    // Whether any retained line, in the tail or among the notable ones, matches [regex].
    fun matches(regex: Regex): Boolean =
        synchronized(this) { tail.any { regex.containsMatchIn(it) } || notable.any { regex.containsMatchIn(it) } }

    // Prefers the lines that look like a failure; falls back to the plain tail when there are none.
    fun lastLines(): String = synchronized(this) {
        // Only the tail is searched. With 6 matching lines, the last 4 are joined with " | ".
        val hits = tail.filter(ERROR_HINT::containsMatchIn)
        (if (hits.isEmpty()) tail.toList() else hits).takeLast(REPORTED_LINES).joinToString(" | ")
    }

    private companion object {
        const val TAIL_LINES = 40

        const val NOTABLE_LINES = 100

        const val REPORTED_LINES = 4

        val ERROR_HINT = Regex("(?i)fail|error|panic|invalid|refused")

        // A superset of ERROR_HINT: ERROR_HINT picks what to report, this picks what is worth remembering.
        val NOTABLE = Regex("(?i)fail|error|panic|invalid|refused|reality|x509|certificate")
    }
}
