package com.brivofen.data.billing

import com.brivofen.data.auth.AuthRepository
import kotlinx.coroutines.CoroutineScope

/** A [BillingRepository] that clears the account's billing state when [authRepository] logs out. */
fun BillingRepository(
    api: BillingApi,
    publicApi: BillingPublicApi,
    pendingStore: PendingPurchaseStore,
    authRepository: AuthRepository,
    scope: CoroutineScope,
): BillingRepository = BillingRepository(api, publicApi, pendingStore, authRepository.isLoggedIn, scope)
