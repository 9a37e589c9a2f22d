/*
 * Holds one-line helpers that read or write Compose state holders for the navigation layer, plus
 * two functions that save a theme choice. Readers take a State or MutableState and return its
 * current value. Writers assign a new value, which Compose records as a snapshot change, so
 * composables that read that holder recompose. Holders typed as read-only State get only a reader,
 * because nothing in this file may change them. Saving the theme runs as a coroutine on a scope
 * the caller supplies and writes through the graph's state store.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.AuthUiState
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.DeviceSlotRelease
import com.brivofen.ui.main.FreeAllowanceLow
import com.brivofen.ui.main.FreeClaimPrompt
import com.brivofen.ui.push.PushTap
import kotlinx.coroutines.launch

// Small state accessors used by composable lambdas: each reads or writes one delegated state value.
private fun readTrialEndedCardShown(trialEndedCardShown: State<Boolean>): Boolean = trialEndedCardShown.value

/**
 * When a composable calls this, the read subscribes that composable to the holder, so a later
 * write to mapExpanded recomposes it.
 */
internal fun readMapExpanded(mapExpanded: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    mapExpanded.value

internal fun writeMapExpanded(
    mapExpanded: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    // The assignment goes through the snapshot system. A call from outside composition, such as a
    // click handler, still schedules recomposition of every reader.
    mapExpanded.value = value
}

/**
 * This uses intValue on MutableIntState, which keeps a primitive Int, so reads and writes avoid
 * boxing.
 */
internal fun readFilterRequestToken(filterRequestToken: MutableIntState): Int = filterRequestToken.intValue

private fun writeFilterRequestToken(
    filterRequestToken: MutableIntState,
    value: Int,
) {
    // Readers see only the int, so a request is signalled by writing a number that differs from
    // the current one. Writing the same number leaves readers with nothing new to react to.
    filterRequestToken.intValue = value
}

internal fun readRequestedFilter(
    requestedFilter: androidx.compose.runtime.MutableState<com.brivofen.ui.servers.ServersFilter?>,
): com.brivofen.ui.servers.ServersFilter? = requestedFilter.value

private fun writeRequestedFilter(
    requestedFilter: androidx.compose.runtime.MutableState<com.brivofen.ui.servers.ServersFilter>,
    filter: com.brivofen.ui.servers.ServersFilter,
) {
    requestedFilter.value = filter
}

internal fun readShowAppSettings(showAppSettings: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showAppSettings.value

internal fun writeShowAppSettings(
    showAppSettings: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showAppSettings.value = value
}

internal fun readShowVpnSettings(showVpnSettings: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showVpnSettings.value

internal fun writeShowVpnSettings(
    showVpnSettings: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showVpnSettings.value = value
}

internal fun readShowDnsSettings(showDnsSettings: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showDnsSettings.value

internal fun writeShowDnsSettings(
    showDnsSettings: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showDnsSettings.value = value
}

internal fun readShowReferrals(showReferrals: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showReferrals.value

internal fun writeShowReferrals(
    showReferrals: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showReferrals.value = value
}

private fun readReferralClaimStart(
    referralClaimStart: androidx.compose.runtime.MutableState<
        com.brivofen.ui.referral.ReferralClaimStart,
        >,
): com.brivofen.ui.referral.ReferralClaimStart = referralClaimStart.value

/**
 * Unlike the other accessors, this one is internal, so any code in the module can call it, not
 * only code in this file.
 */
internal fun writeReferralClaimStart(
    referralClaimStart: androidx.compose.runtime.MutableState<
        com.brivofen.ui.referral.ReferralClaimStart,
        >,
    start: com.brivofen.ui.referral.ReferralClaimStart,
) {
    referralClaimStart.value = start
}

internal fun readShowSupport(showSupport: androidx.compose.runtime.MutableState<Boolean>): Boolean = showSupport.value

internal fun writeShowSupport(
    showSupport: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showSupport.value = value
}

internal fun readShowSplitTunneling(showSplitTunneling: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showSplitTunneling.value

internal fun writeShowSplitTunneling(
    showSplitTunneling: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showSplitTunneling.value = value
}

private fun readShowFamilyDevices(showFamilyDevices: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showFamilyDevices.value

internal fun writeShowFamilyDevices(
    showFamilyDevices: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showFamilyDevices.value = value
}

/**
 * A null result means no push tap is pending, and callers must handle that case before they act on
 * the tap.
 */
private fun readPendingPushTap(pendingPushTap: State<PushTap?>): PushTap? = pendingPushTap.value

private fun readShowPaywall(showPaywall: androidx.compose.runtime.MutableState<Boolean>): Boolean = showPaywall.value

internal fun writeShowPaywall(
    showPaywall: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showPaywall.value = value
}

private fun readPaywallAutoOffered(paywallAutoOffered: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    paywallAutoOffered.value

private fun writePaywallAutoOffered(
    paywallAutoOffered: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    paywallAutoOffered.value = value
}

private fun readShowWhitelistPacks(showWhitelistPacks: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showWhitelistPacks.value

private fun writeShowWhitelistPacks(
    showWhitelistPacks: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showWhitelistPacks.value = value
}

private fun readShowWhitelistWebTopUp(showWhitelistWebTopUp: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showWhitelistWebTopUp.value

private fun writeShowWhitelistWebTopUp(
    showWhitelistWebTopUp: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showWhitelistWebTopUp.value = value
}

internal fun readShowMapPaywall(showMapPaywall: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showMapPaywall.value

internal fun writeShowMapPaywall(
    showMapPaywall: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showMapPaywall.value = value
}

/**
 * The holder is read-only State, so the connection state is observed here but can only be changed
 * by whoever owns the holder.
 */
internal fun readConnectionState(
    connectionState: State<com.brivofen.vpn.VpnConnectionState>,
): com.brivofen.vpn.VpnConnectionState = connectionState.value

/**
 * A null result means no server is selected. The nullable value is passed through unchanged.
 */
internal fun readSelectedServer(
    selectedServer: State<com.brivofen.data.VpnServer?>,
): com.brivofen.data.VpnServer? = selectedServer.value

/**
 * As with the selected server, null is returned as is whenever the holder has no route.
 */
internal fun readConnectingRoute(
    connectingRoute: State<com.brivofen.vpn.MultiHopTarget?>,
): com.brivofen.vpn.MultiHopTarget? = connectingRoute.value

internal fun readShowUpgradePaywall(
    showUpgradePaywall: androidx.compose.runtime.MutableState<Boolean>,
): Boolean = showUpgradePaywall.value

internal fun writeShowUpgradePaywall(
    showUpgradePaywall: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showUpgradePaywall.value = value
}

/**
 * This is the same int-token pattern as the filter request token. A reader reacts only when the
 * stored number changes.
 */
internal fun readFocusSearchToken(focusSearchToken: MutableIntState): Int = focusSearchToken.intValue

internal fun writeFocusSearchToken(
    focusSearchToken: MutableIntState,
    value: Int,
) {
    focusSearchToken.intValue = value
}

private fun readSlotRelease(slotRelease: State<DeviceSlotRelease?>): DeviceSlotRelease? = slotRelease.value

/**
 * Returns the current AppError.Vpn, or null when the holder has none, without clearing it. Reading
 * it here does not consume the event.
 */
private fun readCriticalEvent(
    criticalEvent: State<com.brivofen.core.error.AppError.Vpn?>,
): com.brivofen.core.error.AppError.Vpn? = criticalEvent.value

private fun readFreeClaimPrompt(freeClaimPrompt: State<FreeClaimPrompt?>): FreeClaimPrompt? = freeClaimPrompt.value

/**
 * readLow and readReady take the same FreeAllowanceLow? type. They differ only in which holder the
 * caller passes.
 */
private fun readLow(low: State<FreeAllowanceLow?>): FreeAllowanceLow? = low.value

private fun readReady(ready: State<FreeAllowanceLow?>): FreeAllowanceLow? = ready.value

private fun readAuthUiState(authUiState: State<AuthUiState>): AuthUiState = authUiState.value

/**
 * This is only a read of a Boolean held elsewhere. Changing whether the account number can be
 * revealed happens in the code that owns this State.
 */
private fun readCanRevealAccountNumber(canRevealAccountNumber: State<Boolean>): Boolean = canRevealAccountNumber.value

private fun readEnabled(enabled: State<Boolean>): Boolean = enabled.value

private fun readShowLanguageSheet(showLanguageSheet: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showLanguageSheet.value

private fun writeShowLanguageSheet(
    showLanguageSheet: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showLanguageSheet.value = value
}

private fun readHapticsEnabled(
    hapticsEnabled: State<Boolean>,
): Boolean = hapticsEnabled.value

// Persists the chosen theme option.
private suspend fun themeOptionCoroutine(graph: UiGraph, option: ThemeOption) {
    // The call suspends until the theme preferences' write returns, and any exception it throws
    // propagates out of the enclosing coroutine.
    applyThemeOption(graph, option)
}

/**
 * This wrapper starts the save and returns without waiting for it. The write runs in the coroutine
 * launched below, so it belongs to that scope, and cancelling the scope before the write finishes
 * drops the save. Each call launches a separate coroutine, so this code does not order two quick
 * theme changes against each other.
 */
internal fun applyThemeOption(scope: kotlinx.coroutines.CoroutineScope, graph: UiGraph, option: ThemeOption) {
    scope.launch {
        // The save runs inside the launched coroutine rather than in the caller, so a caller that
        // is not itself suspending can still trigger it.
        themeOptionCoroutine(graph, option)
    }
}
