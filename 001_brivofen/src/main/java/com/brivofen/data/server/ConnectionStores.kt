/*
 * What connect planning remembers between connects, per country the user connects from: the last
 * server and protocol that worked, the servers that failed lately (cooling down), and a turn
 * counter that spreads automatic connects over equally good servers.
 */
package com.brivofen.data.server

import com.brivofen.data.storage.PreferencesStore
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** The last connection that came up from one country. */
data class LastGoodConnection(val serverId: String, val protocol: String)

interface LastGoodConnectionStore {
    suspend fun put(countryKey: String, serverId: String, protocol: String)
    fun get(countryKey: String): LastGoodConnection?
}

interface FailureCooldownStore {
    suspend fun recordFailure(countryKey: String, serverId: String, protocol: String, outcome: ConnectOutcome)
    suspend fun clearFailure(countryKey: String, serverId: String)
    /** The servers still cooling down after a failure from [countryKey]. */
    fun coolingDown(countryKey: String): Set<String>
    suspend fun clearAll()
}

interface AutoSpreadStore {
    /** The next turn for [countryKey]: 0, 1, 2, ... */
    suspend fun nextTurn(countryKey: String): Int
}

class PreferencesLastGoodConnectionStore(private val store: PreferencesStore) : LastGoodConnectionStore {
    override suspend fun put(countryKey: String, serverId: String, protocol: String) =
        store.putString(KEY_PREFIX + countryKey, "$serverId|$protocol")

    override fun get(countryKey: String): LastGoodConnection? {
        val parts = store.getString(KEY_PREFIX + countryKey)?.split('|') ?: return null
        return if (parts.size == 2 && parts[0].isNotEmpty()) LastGoodConnection(parts[0], parts[1]) else null
    }

    private companion object {
        const val KEY_PREFIX = "last_good."
    }
}

/**
 * Keeps, per country, each failed server with the time its cooldown ends. A timeout or a protocol
 * error cools a server down for [LONG_COOLDOWN_MILLIS]; a config error, which may be the
 * backend's passing state, for [SHORT_COOLDOWN_MILLIS].
 */
class PreferencesFailureCooldownStore(
    private val store: PreferencesStore,
    private val now: () -> Long = System::currentTimeMillis,
) : FailureCooldownStore {

    override suspend fun recordFailure(countryKey: String, serverId: String, protocol: String, outcome: ConnectOutcome) {
        val length = if (outcome == ConnectOutcome.CONFIG_ERROR) SHORT_COOLDOWN_MILLIS else LONG_COOLDOWN_MILLIS
        write(countryKey, live(countryKey) + (serverId to now() + length))
    }

    override suspend fun clearFailure(countryKey: String, serverId: String) {
        val current = live(countryKey)
        if (serverId in current) write(countryKey, current - serverId)
    }

    override fun coolingDown(countryKey: String): Set<String> = live(countryKey).keys

    override suspend fun clearAll() {
        store.getString(KEY_COUNTRIES)?.split(',')?.filter { it.isNotEmpty() }?.forEach { write(it, emptyMap()) }
    }

    private fun live(countryKey: String): Map<String, Long> {
        val text = store.getString(KEY_PREFIX + countryKey)?.takeIf { it.isNotEmpty() } ?: return emptyMap()
        val until = runCatching { json.decodeFromString(mapSerializer, text) }.getOrDefault(emptyMap())
        val t = now()
        return until.filterValues { it > t }
    }

    private suspend fun write(countryKey: String, until: Map<String, Long>) {
        val countries = store.getString(KEY_COUNTRIES)?.split(',')?.filter { it.isNotEmpty() }.orEmpty()
        if (countryKey !in countries) store.putString(KEY_COUNTRIES, (countries + countryKey).joinToString(","))
        store.putString(KEY_PREFIX + countryKey, json.encodeToString(mapSerializer, until))
    }

    private companion object {
        const val KEY_PREFIX = "cooldown."
        const val KEY_COUNTRIES = "cooldown_countries"
        const val LONG_COOLDOWN_MILLIS = 10 * 60 * 1000L
        const val SHORT_COOLDOWN_MILLIS = 2 * 60 * 1000L
        val json = Json
        val mapSerializer = MapSerializer(String.serializer(), Long.serializer())
    }
}

class PreferencesAutoSpreadStore(private val store: PreferencesStore) : AutoSpreadStore {
    override suspend fun nextTurn(countryKey: String): Int {
        val turn = store.getString(KEY_PREFIX + countryKey)?.toIntOrNull() ?: 0
        store.putString(KEY_PREFIX + countryKey, ((turn + 1) % TURN_WRAP).toString())
        return turn
    }

    private companion object {
        const val KEY_PREFIX = "turn."
        const val TURN_WRAP = 1_000_000
    }
}
