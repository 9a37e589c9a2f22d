/*
 * Follows the free-allowance claim for a free whitelist server through SharedMainViewModel, with
 * WhitelistFreeClaims built as the desktop graph builds it. Tapping the row first asks for consent
 * through freeClaimPrompt. Accepting claims this month's allowance, selects the row and emits a
 * request on freeClaimConnectRequests. After that, claimFreeAllowanceFirst returns false for the
 * same row.
 */
package com.brivofen.ui.main

import com.brivofen.data.VpnServer
import com.brivofen.data.geolocation.GeolocationApi
import com.brivofen.data.geolocation.GeolocationRepository
import com.brivofen.data.network.ktor.createIpLookupHttpClient
import com.brivofen.data.server.ServerTier
import com.brivofen.data.whitelist.WhitelistFreeClaimApi
import com.brivofen.data.whitelist.WhitelistFreeClaims
import com.brivofen.data.whitelist.WhitelistFreeDeviceSignals
import com.brivofen.ui.di.StandInViewModelTest
import com.brivofen.ui.map.MapAnimationManager
import com.brivofen.ui.platform.IdleVpnController
import io.ktor.client.engine.okhttp.OkHttp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/** Job 20 through [SharedMainViewModel], built with the arguments `createSharedMainViewModel` passes. */
class FreeAllowanceClaimTest : StandInViewModelTest() {

    private object IdleController : IdleVpnController()

    @Test
    fun `tapping a free whitelist row before this month's claim asks consent, claims, then selects it and asks to connect`() = withStandIn {
        val app = app()
        val data = app.data
        val auth = data.authRepository
        auth.createAccountNumberAccount().getOrThrow().also { auth.completeAccountCreation(it).getOrThrow() }
        // Built as DesktopUiGraph builds them.
        val claims = WhitelistFreeClaims(
            api = WhitelistFreeClaimApi(app.network.guardedClient, apiBaseUrl),
            signals = WhitelistFreeDeviceSignals.none,
            preferencesStore = app.network.authPreferencesStore,
            quota = data.whitelistQuota,
            isLoggedIn = auth.isLoggedIn,
            rereadStore = { data.entitlementRefresh.rereadAll() },
        )
        val geolocation = GeolocationRepository(
            GeolocationApi(createIpLookupHttpClient(OkHttp.create(), app.network.apiEndpointResolver, app.network.deviceMetadata, false), apiBaseUrl),
        )
        val vm = SharedMainViewModel(
            MapAnimationManager(), IdleController, data.serverRepository, geolocation, data.devicesRepository,
            data.workingSetRepository, data.subscriptionSource, data.whitelistQuota, claims,
            MutableStateFlow(false), true, MutableStateFlow(true),
        )
        data.whitelistQuota.refresh()
        val row = VpnServer("de-fra-1-xdrive", "Germany", "Frankfurt", "DE", 50.11, 8.68, ServerTier.FREE, isXdrive = true)
        /**
         * Subscribes before the tap: UNDISPATCHED runs the coroutine to its first suspension at
         * once, so a request emitted on accept is already being collected.
         */
        val connect = app.appScope.async(start = CoroutineStart.UNDISPATCHED) { vm.freeClaimConnectRequests.first() }

        /**
         * True means the tap is held for the claim instead of selecting the server straight away.
         */
        assertTrue(vm.claimFreeAllowanceFirst(row))
        /**
         * The prompt carries the allowance in bytes, as the claims object reports it.
         */
        assertEquals(claims.allowanceBytes(), vm.freeClaimPrompt.first { it != null }?.allowanceBytes)
        vm.onFreeClaimAccepted()
        connect.await()
        assertEquals(row, vm.selectedServer.value)
        /**
         * Accepting also records consent, and no further claim is needed this month.
         */
        assertTrue(claims.hasConsent())
        assertFalse(claims.claimNeeded())
        assertFalse(vm.claimFreeAllowanceFirst(row), "this month's allowance is claimed")
    }
}
