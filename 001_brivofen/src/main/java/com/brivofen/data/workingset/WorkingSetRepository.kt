/*
 * Holds the account's working set: read from the store at cold start, fetched from the API
 * (through the tunnel, directly or through a mirror endpoint, or with the working set's own token
 * when the session is refused) and stored again. Signing out drops it.
 */
package com.brivofen.data.workingset

import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.data.VpnServer
import com.brivofen.data.network.proxy.ApiEndpointResolver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WorkingSetRepository(
    private val api: WorkingSetApi,
    private val workingSetStore: WorkingSetStore,
    private val endpointRewriter: ApiEndpointResolver,
    private val scope: CoroutineScope,
    private val isTunnelUp: () -> Boolean,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private val _state = MutableStateFlow(WorkingSetState())
    val state: StateFlow<WorkingSetState> = _state.asStateFlow()

    private val _ticket = MutableStateFlow<EntitlementTicket?>(null)
    /** The held document's ticket claims. */
    val ticket: StateFlow<EntitlementTicket?> = _ticket.asStateFlow()

    private val refreshing = Mutex()

    /** Null until the session's first answer. */
    @Volatile
    private var signedIn: Boolean? = null

    /** The document the last moved-node refresh was asked for, so each is asked once. */
    @Volatile
    private var movedCheckedFor: WorkingSetDocument? = null

    /** Publishes the stored copy, if any. */
    suspend fun load() {
        val stored = workingSetStore.read() ?: return
        publish(stored.document, stored.channel, WorkingSetChannel.CACHE, stored.fetchedAtMillis)
    }

    /**
     * Fetches the working set. Without [force] or [cutoverFired] (the API endpoint changed since
     * the last fetch), a copy younger than [FRESH_FOR_MS] is kept and the refresh is skipped.
     */
    suspend fun refresh(force: Boolean = false, cutoverFired: Boolean = false): WorkingSetRefresh {
        val held = _state.value
        val token = held.document?.token
        if (signedIn == false && token.isNullOrBlank()) return WorkingSetRefresh.Skipped
        if (!force && !cutoverFired && held.document != null &&
            nowMillis() - held.fetchedAtMillis in 0 until FRESH_FOR_MS
        ) {
            return WorkingSetRefresh.Skipped
        }
        if (!refreshing.tryLock()) return WorkingSetRefresh.Skipped
        _state.update { it.copy(isRefreshing = true) }
        try {
            val channel = when {
                isTunnelUp() -> WorkingSetChannel.TUNNELED_API
                endpointRewriter.usingMirror -> WorkingSetChannel.MIRROR_API
                else -> WorkingSetChannel.DIRECT_API
            }
            val fetched = try {
                channel to api.fetch()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (e.toAppError() != AppError.Auth.Unauthorized || token.isNullOrBlank()) return WorkingSetRefresh.Failed
                WorkingSetChannel.TOKEN_API to api.fetchWithToken(token)
            }
            val (via, document) = fetched
            // An equal version keeps the held document (and its identity for the collectors).
            val unchanged = document.version != null && document.version == held.document?.version
            val kept = if (unchanged) held.document ?: document else document
            val at = nowMillis()
            workingSetStore.write(kept, via, at)
            publish(kept, via, via, at)
            return if (unchanged) WorkingSetRefresh.Unchanged(via) else WorkingSetRefresh.Updated(via)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return WorkingSetRefresh.Failed
        } finally {
            _state.update { it.copy(isRefreshing = false) }
            refreshing.unlock()
        }
    }

    /**
     * Follows the session ([sessionLifecycle]: signed in or not): a sign-in fetches the account's
     * working set, a sign-out drops the held one.
     */
    fun watchSession(sessionLifecycle: Flow<Boolean>) {
        scope.launch {
            sessionLifecycle.collect { signedInNow ->
                val before = signedIn
                signedIn = signedInNow
                when {
                    signedInNow && before == false -> runCatching { refresh(force = true) }
                    !signedInNow && before == true -> drop()
                }
            }
        }
    }

    /**
     * Refreshes once for a held document whose node address differs from the catalogue's
     * ([servers]): the node moved since the document was issued.
     */
    fun checkMovedNodes(servers: List<VpnServer>) {
        val document = _state.value.document ?: return
        if (movedCheckedFor === document) return
        val hosts = servers.associate { it.id to it.host }
        val moved = (document.hot.map { it.serverId to it.host } + document.cold.map { it.serverId to it.host })
            .any { (id, host) ->
                val listed = hosts[id]
                !host.isNullOrBlank() && !listed.isNullOrBlank() && listed != host
            }
        if (!moved) return
        movedCheckedFor = document
        scope.launch { runCatching { refresh(force = true) } }
    }

    private suspend fun drop() = refreshing.withLock {
        workingSetStore.clear()
        // The ticket goes first, so a reader that saw the state change finds the ticket gone too.
        _ticket.value = null
        _state.value = WorkingSetState()
    }

    private fun publish(document: WorkingSetDocument, channel: WorkingSetChannel?, transport: WorkingSetChannel, at: Long) {
        val ticket = EntitlementTicket.parse(document.ticket)
        _ticket.value = ticket
        _state.update {
            it.copy(document = document, ticket = ticket, channel = channel, transport = transport, fetchedAtMillis = at)
        }
    }

    private companion object {
        const val FRESH_FOR_MS = 10 * 60_000L
    }
}
