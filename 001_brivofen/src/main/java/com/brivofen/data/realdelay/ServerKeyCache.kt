/*
 * The server keys (the connection configs the backend handed out) kept for the real-delay probes,
 * so the sweeper can dial servers without asking the backend each time. The keys belong to one
 * account: they are kept in the secure store under that account's id and dropped when another
 * account signs in.
 */
package com.brivofen.data.realdelay

import com.brivofen.data.server.ConnectionConfig
import com.brivofen.data.storage.SecureStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** Where the keys are persisted: one blob per account. */
interface ServerKeyVault {
    fun read(owner: String): String?
    fun write(owner: String, blob: String)
    fun clear(owner: String)
}

/** The [ServerKeyVault] in the app's secure store. */
class DesktopServerKeyVault(private val secureStore: SecureStore) : ServerKeyVault {
    override fun read(owner: String): String? = secureStore.getString(KEY_PREFIX + owner)
    override fun write(owner: String, blob: String) = secureStore.putString(KEY_PREFIX + owner, blob)
    override fun clear(owner: String) = secureStore.remove(KEY_PREFIX + owner)

    private companion object {
        const val KEY_PREFIX = "server_keys."
    }
}

class ServerKeyCache(
    private val vault: ServerKeyVault,
    private val ownerUid: () -> String?,
    private val scope: CoroutineScope,
    private val diagnostics: (String) -> Unit = {},
) {
    private val keys = ConcurrentHashMap<String, ConnectionConfig>()

    private val writer = Dispatchers.IO.limitedParallelism(1)

    @Volatile
    private var loadedFor: String? = null

    /** The key of [serverId] for the signed-in account, or `null` when none is held. */
    fun get(serverId: String): ConnectionConfig? {
        syncOwner() ?: return null
        return keys[serverId]
    }

    fun put(serverId: String, connection: ConnectionConfig) {
        val owner = syncOwner() ?: return
        keys[serverId] = connection
        persist(owner)
    }

    /** Drops the keys from memory whenever the session ends (they stay in the vault for that account). */
    fun watchSession(sessionLifecycle: Flow<Boolean>) {
        sessionLifecycle.onEach { live -> if (!live) forget() }.launchIn(scope)
    }

    @Synchronized
    private fun forget() {
        keys.clear()
        loadedFor = null
    }

    /** Drops every key of the signed-in account. */
    fun clearAll() {
        val owner = syncOwner() ?: return
        keys.clear()
        scope.launch(writer) { vault.clear(owner) }
    }

    /** Drops the keys of [serverIds], which the backend no longer honours. */
    fun remove(serverIds: Collection<String>) {
        val owner = syncOwner() ?: return
        if (serverIds.count { keys.remove(it) != null } > 0) persist(owner)
    }

    /** Loads the keys of the account now signed in, if it changed; that account's id, or `null` when none. */
    @Synchronized
    private fun syncOwner(): String? {
        val owner = ownerUid()
        if (owner == loadedFor) return owner
        keys.clear()
        loadedFor = owner
        if (owner != null) {
            vault.read(owner)
                ?.let { blob -> runCatching { json.decodeFromString(mapSerializer, blob) }.getOrNull() }
                ?.let(keys::putAll)
            diagnostics("keys loaded: ${keys.size}")
        }
        return owner
    }

    @Synchronized
    private fun persist(owner: String) {
        val snapshot = HashMap(keys)
        scope.launch(writer) { vault.write(owner, json.encodeToString(mapSerializer, snapshot)) }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
        val mapSerializer = MapSerializer(String.serializer(), ConnectionConfig.serializer())
    }
}

/**
 * A multi-hop route was released: its two servers' keys were issued for the route and are void
 * now.
 */
fun ServerKeyCache.markRouteTornDown(entryServerId: String, exitServerId: String) =
    remove(listOf(entryServerId, exitServerId))
