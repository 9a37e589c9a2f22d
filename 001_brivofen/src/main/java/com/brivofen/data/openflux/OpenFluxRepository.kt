package com.brivofen.data.openflux

import com.brivofen.data.storage.SecureStore
import com.brivofen.data.workingset.WorkingSetRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The relay nodes and the account's channels to them. A channel comes from the working set's
 * relay block when it names the node, else from the backend; the last channel fetched is the
 * held one and is kept in the secure store.
 */
class OpenFluxRepository(
    private val api: OpenFluxApi,
    private val secureStore: SecureStore,
    private val workingSet: WorkingSetRepository,
    private val decodeLink: (String) -> OpenFluxChannel?,
) {
    private val _nodes = MutableStateFlow<List<OpenFluxNode>>(emptyList())
    val nodes: StateFlow<List<OpenFluxNode>> = _nodes.asStateFlow()

    suspend fun refresh() = refreshNodes()

    /** Fetches the node list; a failure keeps the last one. */
    suspend fun refreshNodes() {
        runCatching { api.nodes() }.onSuccess { _nodes.value = it }
    }

    /** The node the account holds a channel to, if any. */
    fun heldServerId(): String? =
        secureStore.getString(HELD_SERVER_KEY) ?: workingSetChannel()?.serverId

    /** The channel to [serverId]'s node. */
    suspend fun channelFor(serverId: String): Result<OpenFluxChannel> {
        workingSetChannel()?.takeIf { it.serverId == serverId }?.let { return Result.success(it) }
        return runCatching {
            val link = api.channelLink(serverId)
            val channel = decodeLink(link) ?: throw IllegalStateException("undecodable relay channel for $serverId")
            secureStore.putString(HELD_SERVER_KEY, channel.serverId)
            channel
        }
    }

    private fun workingSetChannel(): OpenFluxChannel? =
        workingSet.state.value.document?.openflux?.get("link")?.jsonPrimitive?.contentOrNull?.let(decodeLink)

    private companion object {
        const val HELD_SERVER_KEY = "openflux.held_server"
    }
}
