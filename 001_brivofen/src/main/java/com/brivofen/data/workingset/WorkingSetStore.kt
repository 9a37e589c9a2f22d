/*
 * Keeps the working set across runs: the document JSON goes to the secure store on the given
 * dispatcher, and its channel and fetch time go to the preference store as strings. read rebuilds
 * a Stored from both, and write and clear touch the document before the other two values.
 */
package com.brivofen.data.workingset

import com.brivofen.data.network.ktor.ApiJson
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.storage.SecureStore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * The stored working set: the document (node credentials and the ticket) in the [secureStore],
 * where it came from and when in the "working_set" [preferenceStore].
 */
class WorkingSetStore(
    private val secureStore: SecureStore,
    private val preferenceStore: PreferencesStore,
    private val dispatcher: CoroutineDispatcher,
) {
    class Stored(val document: WorkingSetDocument, val channel: WorkingSetChannel?, val fetchedAtMillis: Long)

    /** The stored copy, or null when none is stored or it is unreadable. */
    suspend fun read(): Stored? = withContext(dispatcher) {
        /**
         * A missing document yields null, even when a channel and time are still stored.
         */
        val json = secureStore.getString(DOCUMENT_KEY) ?: return@withContext null
        val document = runCatching { ApiJson.decodeFromString<WorkingSetDocument>(json) }.getOrNull()
            ?: return@withContext null
        /**
         * A channel name that matches no enum entry reads as null, and a missing or non-numeric
         * time reads as 0.
         */
        Stored(
            document = document,
            channel = preferenceStore.getString(CHANNEL_KEY)?.let { name ->
                WorkingSetChannel.entries.firstOrNull { it.name == name }
            },
            fetchedAtMillis = preferenceStore.getString(FETCHED_AT_KEY)?.toLongOrNull() ?: 0L,
        )
    }

    suspend fun write(document: WorkingSetDocument, channel: WorkingSetChannel, fetchedAtMillis: Long) {
        // Only this write runs on dispatcher; the two preference writes run in the caller's
        // context afterwards.
        withContext(dispatcher) { secureStore.putString(DOCUMENT_KEY, ApiJson.encodeToString(document)) }
        preferenceStore.putString(CHANNEL_KEY, channel.name)
        preferenceStore.putString(FETCHED_AT_KEY, fetchedAtMillis.toString())
    }

    suspend fun clear() {
        withContext(dispatcher) { secureStore.remove(DOCUMENT_KEY) }
        // Empty strings stand in for removal; read would map them to null and 0, but it returns
        // null first because the document is gone.
        preferenceStore.putString(CHANNEL_KEY, "")
        preferenceStore.putString(FETCHED_AT_KEY, "")
    }

    private companion object {
        const val DOCUMENT_KEY = "working_set_document"
        const val CHANNEL_KEY = "channel"
        const val FETCHED_AT_KEY = "fetched_at"
    }
}
