/*
 * Re-reads everything that depends on the account's entitlement (billing, the server catalogue,
 * the working set, the whitelist quota, the trial) when a session check tells of a new tier, at the
 * first answer of a session, or on coming to the foreground.
 */
package com.brivofen.data.subscription

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.trial.TrialRepository
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.workingset.WorkingSetRefresh
import com.brivofen.data.workingset.WorkingSetRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** One re-read: the working set's outcome and the sources that gave no answer. */
data class EntitlementReread(val workingSet: WorkingSetRefresh, val unanswered: List<String>)

class EntitlementRefresh(
    private val auth: AuthRepository,
    private val billing: BillingRepository,
    private val servers: ServerRepository,
    private val keys: WorkingSetRepository,
    private val whitelist: WhitelistQuotaRepository,
    private val trial: TrialRepository,
    private val scope: CoroutineScope,
) {
    private var lastTier: Tier? = null
    private var sessionFresh = false
    private var running: Job? = null

    /** A session began: its first answer re-reads everything. */
    fun noteSessionBegan() {
        sessionFresh = true
    }

    /** A session check answered [tier]; re-reads when it changed, on a fresh session, or on [foreground] entry. */
    fun onSessionAnswer(tier: Tier, foreground: Boolean) {
        val changed = lastTier != null && lastTier != tier
        lastTier = tier
        if (!changed && !sessionFresh && !foreground) return
        sessionFresh = false
        if (running?.isActive == true) return
        running = scope.launch { rereadAll() }
    }

    /** Re-reads every entitlement source at once; a scoped session has no billing to read. */
    suspend fun rereadAll(): EntitlementReread = coroutineScope {
        val billingRead = async { auth.isScoped.value || billing.getSubscription().isSuccess }
        val catalogue = async { runCatching { servers.syncServers() }.isSuccess }
        val quota = async { runCatching { whitelist.refresh() }.isSuccess }
        val trialRead = async { runCatching { trial.refreshIfStale() }.isSuccess }
        val workingSet = keys.refresh(force = true)
        val unanswered = listOf("billing" to billingRead, "catalogue" to catalogue, "quota" to quota, "trial" to trialRead)
            .filterNot { it.second.await() }
            .map { it.first }
        EntitlementReread(workingSet, unanswered)
    }
}
