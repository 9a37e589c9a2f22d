package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.data.db.CachedCatalogue
import com.brivofen.data.db.VpnServerDao
import com.brivofen.data.realdelay.ServerKeyCache
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

/**
 * The server catalogue and the per-connect server configs. The catalogue is cached in
 * [serverDao], so the list shows at once on the next start; [syncServers] refreshes it. A config
 * handed out by [getServerConfig] holds a slot at the backend until [releaseServerConfig].
 * With a [serverKeyCache], every config fetched is also kept there for the real-delay probes.
 */
class ServerRepository(
    private val serverApi: ServerApi,
    private val serverDao: VpnServerDao,
    private val scope: CoroutineScope,
    private val serverKeyCache: ServerKeyCache? = null,
    /** The same endpoints over the guarded client, for the key-free probe-key fetch. */
    private val keyFreeServerApi: ServerApi? = null,
) {
    private val servers = MutableStateFlow(serverDao.get()?.let(::decode).orEmpty())

    @Volatile
    private var fetchedAtMillis: Long? = serverDao.get()?.fetchedAtMillis

    /** A config was handed out and not released yet. */
    private val configHeld = AtomicBoolean(false)

    fun observeServers(): Flow<List<VpnServer>> = servers.asStateFlow()

    /** The catalogue, waiting for the first non-empty one. */
    suspend fun getServers(): List<VpnServer> = servers.first { it.isNotEmpty() }

    fun cachedServers(): List<VpnServer> = servers.value

    /** How old the cached catalogue is, or `null` when none was ever fetched. */
    fun catalogueAgeMillis(): Long? = fetchedAtMillis?.let { System.currentTimeMillis() - it }

    suspend fun syncServers(): Result<Unit> = serverCall {
        val rows = serverApi.catalogue()
        val now = System.currentTimeMillis()
        serverDao.replace(CachedCatalogue(serverJson.encodeToString(rowsSerializer, rows), now))
        fetchedAtMillis = now
        servers.value = rows.map(ServerDto::toServer)
    }

    /**
     * The catalogue to plan a connect from: the cached one while it is fresh, otherwise a new one
     * (or the cached one when the sync fails).
     */
    suspend fun serversForPlanning(): List<VpnServer> {
        val age = catalogueAgeMillis()
        if (servers.value.isEmpty() || age == null || age > PLANNING_MAX_AGE_MILLIS) syncServers()
        return servers.value
    }

    suspend fun getServerConfig(serverId: String, protocol: String): Result<ServerConfigData> =
        serverCall { serverApi.serverConfig(serverId, protocol) }.onSuccess { config ->
            configHeld.set(true)
            config.connection?.let { serverKeyCache?.put(serverId, it) }
        }

    /** A server's key for the real-delay probes, over the key-free API when there is one. */
    suspend fun getProbeKey(serverId: String): Result<ServerConfigData> =
        serverCall { (keyFreeServerApi ?: serverApi).probeKey(serverId) }

    /** Frees the config slot at the backend, in the background; nothing to do when none is held. */
    fun releaseServerConfig() {
        if (!configHeld.getAndSet(false)) return
        scope.launch { serverCall { serverApi.releaseConfig() } }
    }

    suspend fun getWhitelistBypassConfig(nodeId: String): Result<ServerConfigData> =
        serverCall { serverApi.whitelistBypassConfig(nodeId) }.onSuccess { configHeld.set(true) }

    suspend fun getXdriveConfig(nodeId: String): Result<ServerConfigData> =
        serverCall { serverApi.xdriveConfig(nodeId) }.onSuccess { configHeld.set(true) }

    suspend fun getMasqueConfig(serverId: String): Result<ServerConfigData> =
        serverCall { serverApi.masqueConfig(serverId) }.onSuccess { configHeld.set(true) }

    suspend fun getMultiHopCountries(): Result<List<CountryAvailability>> =
        serverCall { serverApi.multiHopCountries() }

    /** Allocates a route from [entryCountry] to [exitCountry]; release it with [multiHopDisconnect]. */
    suspend fun multiHopConnect(entryCountry: String, exitCountry: String, protocol: String): Result<MultiHopConnectResponse> =
        serverCall { serverApi.multiHopConnect(entryCountry, exitCountry, protocol) }

    suspend fun multiHopDisconnect(routeId: String): Result<Unit> =
        serverCall { serverApi.multiHopDisconnect(routeId) }

    private fun decode(cached: CachedCatalogue): List<VpnServer>? =
        runCatching { serverJson.decodeFromString(rowsSerializer, cached.json).map(ServerDto::toServer) }.getOrNull()

    private companion object {
        val rowsSerializer = ListSerializer(ServerDto.serializer())
        const val PLANNING_MAX_AGE_MILLIS = 5 * 60 * 1000L
    }
}
