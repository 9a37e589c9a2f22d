/*
 * The endpoint resolver's persisted state: the API endpoint that last answered, and the last
 * proxy directory fetched. Both live in the "api_endpoint_cache" preferences store under keys that
 * name the configured API base ([seedApiBase]), so a build for another environment never reuses
 * them.
 */
package com.brivofen.data.network.proxy

import com.brivofen.data.storage.PreferencesStore

/** The API base that answered last time it was resolved, and when. */
class ApiEndpointCacheStore(
    private val preferencesStore: PreferencesStore,
    seedApiBase: String,
) {
    private val baseKey = "api_base@$seedApiBase"
    private val atKey = "api_base_at@$seedApiBase"

    /** The cached base, or null when none is cached. */
    fun cachedBase(): String? = preferencesStore.getString(baseKey)?.takeIf { it.isNotBlank() }

    /** When [cachedBase] was stored, epoch milliseconds (0 when none is). */
    fun cachedAtMillis(): Long = preferencesStore.getString(atKey)?.toLongOrNull() ?: 0L

    suspend fun save(base: String, atMillis: Long) {
        preferencesStore.putString(baseKey, base)
        preferencesStore.putString(atKey, atMillis.toString())
    }

    suspend fun clear() {
        preferencesStore.putString(baseKey, "")
        preferencesStore.putString(atKey, "")
    }
}

/** The endpoint list the proxy directory served last. */
class EndpointDirectoryCacheStore(
    private val preferencesStore: PreferencesStore,
    seedApiBase: String,
) {
    private val key = "directory@$seedApiBase"

    fun cached(): List<String> = EndpointCsv.parse(preferencesStore.getString(key).orEmpty())

    suspend fun save(endpoints: List<String>) {
        preferencesStore.putString(key, endpoints.joinToString(","))
    }
}
