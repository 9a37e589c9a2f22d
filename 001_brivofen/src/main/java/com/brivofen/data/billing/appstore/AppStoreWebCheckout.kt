/*
 * Checkout on the website for an App Store build (where the store allows linking out). Desktop
 * passes `webCheckout = null`; the types exist for the shared UI that branches on them.
 */
package com.brivofen.data.billing.appstore

import kotlinx.coroutines.flow.StateFlow

/** What a web checkout buys. */
enum class WebCheckoutKind { SUBSCRIPTION, WHITELIST_TRAFFIC }

/** Where a web checkout stands. */
enum class AppStoreWebCheckoutPhase { Idle, Checking, Activated }

/** Why a web checkout is offered. */
enum class AppStoreWebCheckoutReason { STOREFRONT }

/** A web checkout the platform may offer for a kind. */
data class AppStoreWebCheckoutOffer(
    val kind: WebCheckoutKind,
    val reason: AppStoreWebCheckoutReason,
    /** The website path that sells it, e.g. /plans. */
    val path: String,
)

/** The platform's web checkout. */
interface AppStoreWebCheckout {
    /** The web checkout offered right now; null while none is. */
    val offer: StateFlow<AppStoreWebCheckoutOffer?>
    fun phaseOf(kind: WebCheckoutKind): StateFlow<AppStoreWebCheckoutPhase>
    fun consumeActivation(kind: WebCheckoutKind)
    suspend fun prepare(kind: WebCheckoutKind)
    /** Starts a checkout of [kind], opening the website through [openWebProfile]; false when it can't. */
    suspend fun start(kind: WebCheckoutKind, openWebProfile: () -> Unit): Boolean
}
