package com.brivofen.data.billing

import com.brivofen.data.storage.PreferencesStore

/** A checkout whose payment page was issued and whose verdict is not known yet. */
data class PendingPurchase(val checkoutId: String, val paymentUrl: String)

/**
 * Keeps the pending checkout across restarts, so a payment finished while the app was closed is
 * picked up on the next visit. An empty value means none.
 */
class PendingPurchaseStore(private val store: PreferencesStore, private val key: String = "billing_pending_checkout") {

    fun get(): PendingPurchase? {
        val (id, url) = store.getString(key)?.split('\n', limit = 2)?.takeIf { it.size == 2 } ?: return null
        return PendingPurchase(id, url)
    }

    suspend fun put(pending: PendingPurchase) = store.putString(key, "${pending.checkoutId}\n${pending.paymentUrl}")

    suspend fun clear() = store.putString(key, "")
}
