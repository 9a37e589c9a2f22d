package com.brivofen.data.workingset

/** How a working set reached the app. */
enum class WorkingSetChannel {
    /** From the API through the VPN tunnel. */
    TUNNELED_API,
    /** From the API at its configured address. */
    DIRECT_API,
    /** From the API through a mirror endpoint. */
    MIRROR_API,
    /** From the API with the working set's own token, without a session. */
    TOKEN_API,
    /** From a subscription link. */
    SUBSCRIPTION_LINK,
    /** From this installation's stored copy. */
    CACHE,
}

/** The outcome of [WorkingSetRepository.refresh]. */
sealed interface WorkingSetRefresh {
    /** A changed document arrived over [channel]. */
    data class Updated(val channel: WorkingSetChannel) : WorkingSetRefresh
    /** The document arrived over [channel] and is the one already held. */
    data class Unchanged(val channel: WorkingSetChannel) : WorkingSetRefresh
    /** Not attempted: one is running, the held copy is fresh, or there is nothing to fetch with. */
    data object Skipped : WorkingSetRefresh
    /** No channel answered. */
    data object Failed : WorkingSetRefresh
}

data class WorkingSetState(
    /** The document held, or null when none is. */
    val document: WorkingSetDocument? = null,
    /** The claims of the document's ticket. */
    val ticket: EntitlementTicket? = null,
    /** Where the working set held comes from. */
    val channel: WorkingSetChannel? = null,
    /** How the last copy arrived ([WorkingSetChannel.CACHE] after a cold start); null: never fetched. */
    val transport: WorkingSetChannel? = null,
    /** When it was last fetched, epoch milliseconds (0: never). */
    val fetchedAtMillis: Long = 0L,
    val isRefreshing: Boolean = false,
) {
    /** Holds a node the app can dial without the API. */
    val canConnectOffline: Boolean
        get() = document?.let { doc ->
            doc.hot.any { it.isUsable } || (doc.ticket.isNotBlank() && doc.cold.any { it.isUsable })
        } == true
}
