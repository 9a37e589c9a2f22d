package com.brivofen.data.server

import com.brivofen.data.realdelay.RealDelaySweeper
import com.brivofen.data.realdelay.ServerKeyCache
import com.brivofen.data.subscription.SubscriptionSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** Forgets what the app learned about the nodes, after the configuration changed under it. */
interface NodeStateReset {
    suspend fun reset(reason: String)
}

/**
 * Forgets the failure cooldowns, the server keys and the real-delay figures; they were derived from
 * the old configuration.
 */
class DerivedNodeStateReset(
    private val failureStore: FailureCooldownStore,
    private val serverKeys: ServerKeyCache?,
    private val sweeper: RealDelaySweeper?,
    private val log: (String) -> Unit = {},
) : NodeStateReset {
    override suspend fun reset(reason: String) {
        log("reset ($reason)")
        failureStore.clearAll()
        serverKeys?.clearAll()
        sweeper?.clear()
    }

    /** Resets whenever the subscription tier changes: the account's servers and keys changed with it. */
    fun watchTier(subscriptionSource: SubscriptionSource, scope: CoroutineScope) {
        subscriptionSource.tier.drop(1).distinctUntilChanged().onEach { tier -> reset("tier changed to $tier") }.launchIn(scope)
    }
}
