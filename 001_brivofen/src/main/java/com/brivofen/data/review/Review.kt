/*
 * When to ask for an app review: after the 3rd, 10th and 30th successful connection, each
 * milestone at most once, and never twice within 30 days.
 */
package com.brivofen.data.review

import com.brivofen.data.storage.PreferencesStore

/** The counted connections and the last prompt. */
data class ReviewRecord(
    val connections: Int,
    /** connectedAt of the last counted connection, so one connection is counted once. */
    val lastConnectedAt: Long,
    val lastPromptedAtMillis: Long,
    val lastMilestone: Int,
)

object ReviewPromptPolicy {
    val milestones: List<Int> = listOf(3, 10, 30)
    const val MIN_PROMPT_SPACING_MILLIS: Long = 30L * 24 * 60 * 60 * 1000

    /** The highest milestone reached and not yet prompted, or null (also while the spacing runs). */
    fun dueMilestone(record: ReviewRecord, nowMillis: Long): Int? {
        if (record.lastPromptedAtMillis > 0 && nowMillis - record.lastPromptedAtMillis < MIN_PROMPT_SPACING_MILLIS) return null
        return milestones.lastOrNull { record.connections >= it }?.takeIf { it > record.lastMilestone }
    }
}

class ReviewPromptStore(private val store: PreferencesStore) {

    fun record(): ReviewRecord = ReviewRecord(
        connections = long(KEY_CONNECTIONS).toInt(),
        lastConnectedAt = long(KEY_LAST_CONNECTED_AT),
        lastPromptedAtMillis = long(KEY_PROMPTED_AT),
        lastMilestone = long(KEY_MILESTONE).toInt(),
    )

    /** Counts the connection made at [connectedAt]; null when that connection was already counted. */
    suspend fun recordSuccessfulConnection(connectedAt: Long): ReviewRecord? {
        val current = record()
        if (connectedAt == current.lastConnectedAt) return null
        val next = current.copy(connections = current.connections + 1, lastConnectedAt = connectedAt)
        store.putString(KEY_CONNECTIONS, next.connections.toString())
        store.putString(KEY_LAST_CONNECTED_AT, connectedAt.toString())
        return next
    }

    suspend fun markPrompted(nowMillis: Long, milestone: Int) {
        store.putString(KEY_PROMPTED_AT, nowMillis.toString())
        store.putString(KEY_MILESTONE, milestone.toString())
    }

    private fun long(key: String): Long = store.getString(key)?.toLongOrNull() ?: 0L

    private companion object {
        const val KEY_CONNECTIONS = "review_connections"
        const val KEY_LAST_CONNECTED_AT = "review_last_connected_at"
        const val KEY_PROMPTED_AT = "review_prompted_at"
        const val KEY_MILESTONE = "review_milestone"
    }
}
