package com.brivofen.data.billing.whitelist

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.data.workingset.WorkingSetRepository
import kotlinx.coroutines.CoroutineScope

/**
 * [WhitelistPacks] wired to the account: cleared on logout; a paid pack refreshes the whitelist
 * quota, the working set and the subscription slice (which shows packs waiting).
 */
fun WhitelistPacks(
    client: WhitelistPackApi,
    authPreferencesStore: PreferencesStore,
    authRepository: AuthRepository,
    billingRepository: BillingRepository,
    quota: WhitelistQuotaRepository,
    workingSet: WorkingSetRepository,
    appScope: CoroutineScope,
): WhitelistPacks = WhitelistPacks(
    client = client,
    authPreferencesStore = authPreferencesStore,
    isLoggedIn = authRepository.isLoggedIn,
    onActivated = {
        runCatching { quota.refresh() }
        runCatching { workingSet.refresh(force = true) }
        billingRepository.getSubscription()
    },
    appScope = appScope,
)
