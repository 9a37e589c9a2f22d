/*
 * Wraps Compose State and MutableState holders in private top-level functions that read or assign
 * their value, with the holder passed in by the caller rather than captured. A value read during
 * composition registers that composable with Compose, so a later write through the matching setter
 * schedules recomposition of that reader. The only accessor with logic is notifyWebCabinetClosed.
 * It combines the web cabinet request holder with a separate Boolean flag so the request's close
 * callback runs at most once until something resets the flag to false. Several readers differ only
 * in their suffix and read the same kind of holder.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.auth.AuthUiState
import com.brivofen.ui.main.DeviceSlotRelease
import com.brivofen.ui.platform.WebCabinetRequest
import com.brivofen.ui.push.PushTap
import com.brivofen.ui.referral.ReferralClaimStart
import com.brivofen.ui.servers.ServersFilter
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState

// Small read and write accessors over Compose state holders used by the VPN, home, pager,
// settings and dialog screens.

private fun readIsInsideApp(isInsideApp: State<Boolean>): Boolean = isInsideApp.value

/**
 * Returns null when no device limit error is pending; a non-null value carries the
 * DeviceLimitExceeded error itself.
 */
private fun readPendingDeviceLimit(
    pendingDeviceLimit: State<AppError.Vpn.DeviceLimitExceeded?>,
): AppError.Vpn.DeviceLimitExceeded? = pendingDeviceLimit.value

private fun readIsCleaningUpSlot(isCleaningUpSlot: State<Boolean>): Boolean =
    isCleaningUpSlot.value

private fun readDeviceLimitCleanupError(deviceLimitCleanupError: State<AppError?>): AppError? =
    deviceLimitCleanupError.value

/**
 * A null value in this holder means no web cabinet request is active; notifyWebCabinetClosed
 * relies on that.
 */
private fun readWebCabinetRequest(
    webCabinetRequest: MutableState<WebCabinetRequest?>,
): WebCabinetRequest? = webCabinetRequest.value

private fun writeWebCabinetRequest(
    webCabinetRequest: MutableState<WebCabinetRequest?>,
    request: WebCabinetRequest?,
) {
    webCabinetRequest.value = request
}

private fun readWebCabinetClosedNotified(
    webCabinetClosedNotified: MutableState<Boolean>,
): Boolean = webCabinetClosedNotified.value

private fun writeWebCabinetClosedNotified(
    webCabinetClosedNotified: MutableState<Boolean>,
    value: Boolean,
) {
    webCabinetClosedNotified.value = value
}

/**
 * Runs the close callback of the current request once. Example: with a request set and the flag
 * false, the first call sets the flag to true and invokes onClosed, and a second call returns at
 * the flag check. Writing false through writeWebCabinetClosedNotified allows it to fire again.
 */
private fun notifyWebCabinetClosed(
    webCabinetRequest: MutableState<WebCabinetRequest?>,
    webCabinetClosedNotified: MutableState<Boolean>,
) {
    // With no request, this returns before touching the flag, so the flag stays false and a later
    // request can still be notified.
    val request = readWebCabinetRequest(webCabinetRequest) ?: return
    if (readWebCabinetClosedNotified(webCabinetClosedNotified)) return
    // The flag is set before the callback runs. If onClosed calls back into this function, that
    // call stops at the check above, so the callback cannot run twice.
    writeWebCabinetClosedNotified(webCabinetClosedNotified, true)
    // onClosed is nullable. When it is null, nothing is invoked, but the flag is still set to
    // true.
    request.onClosed?.invoke()
}

/**
 * Holds a String that the caller compares and replaces. These accessors only copy the value in and
 * out and do not check it.
 */
private fun readAppliedGate(appliedGate: MutableState<String>): String = appliedGate.value

private fun writeAppliedGate(appliedGate: MutableState<String>, value: String) {
    appliedGate.value = value
}

/**
 * Returns the lambda held at the moment of the call. Invoking the result runs whatever function
 * was last stored, not one captured during an earlier composition.
 */
private fun readCurrentOnDismiss(currentOnDismiss: State<() -> Unit>): () -> Unit =
    currentOnDismiss.value

private fun readHelpLabel(helpLabel: State<String>): String = helpLabel.value

private fun readCurrentOpenSupport(currentOpenSupport: State<() -> Unit>): () -> Unit =
    currentOpenSupport.value

/**
 * Same body as readConnectionStateHomePager; given the same holder, both return the same value.
 */
private fun readConnectionStateHomeContent(
    connectionState: State<VpnConnectionState>,
): VpnConnectionState = connectionState.value

private fun readSelectedServerHomeContent(
    selectedServer: State<VpnServer?>,
): VpnServer? = selectedServer.value

private fun readConnectionDuration(connectionDuration: State<Long>): Long =
    connectionDuration.value

private fun readIsChangingRegion(isChangingRegion: State<Boolean>): Boolean =
    isChangingRegion.value

private fun readFastestPreview(fastestPreview: State<VpnServer?>): VpnServer? =
    fastestPreview.value

private fun readConnectingRouteHomeContent(
    connectingRoute: State<MultiHopTarget?>,
): MultiHopTarget? = connectingRoute.value

/**
 * The tier and its confirmed flag are kept in separate holders, so a caller needs both reads to
 * know whether the tier value has been confirmed.
 */
private fun readTier(tier: State<Tier>): Tier = tier.value

private fun readTierConfirmed(tierConfirmed: State<Boolean>): Boolean = tierConfirmed.value

private fun readCriticalEventHomeContent(
    criticalEvent: State<AppError.Vpn?>,
): AppError.Vpn? = criticalEvent.value

/**
 * The setter below replaces the Boolean outright and does no toggling; callers decide the new
 * value.
 */
private fun readMapExpanded(mapExpanded: MutableState<Boolean>): Boolean = mapExpanded.value

private fun writeMapExpanded(mapExpanded: MutableState<Boolean>, value: Boolean) {
    mapExpanded.value = value
}

/**
 * Uses intValue on MutableIntState, which reads the primitive Int without boxing it.
 */
private fun readFilterRequestToken(filterRequestToken: MutableIntState): Int =
    filterRequestToken.intValue

/**
 * Assigns the given number as is; any increment is done by the caller. A write that stores the
 * same number as before does not count as a change to Compose.
 */
private fun writeFilterRequestToken(filterRequestToken: MutableIntState, value: Int) {
    filterRequestToken.intValue = value
}

/**
 * Reads the filter requested for the servers screen. It is paired with filterRequestToken, and the
 * two are written by separate setters.
 */
private fun readRequestedFilter(requestedFilter: MutableState<ServersFilter>): ServersFilter =
    requestedFilter.value

private fun writeRequestedFilter(
    requestedFilter: MutableState<ServersFilter>,
    filter: ServersFilter,
) {
    requestedFilter.value = filter
}

private fun readShowAppSettings(showAppSettings: MutableState<Boolean>): Boolean =
    showAppSettings.value

private fun writeShowAppSettings(showAppSettings: MutableState<Boolean>, value: Boolean) {
    showAppSettings.value = value
}

private fun readShowVpnSettings(showVpnSettings: MutableState<Boolean>): Boolean =
    showVpnSettings.value

private fun writeShowVpnSettings(showVpnSettings: MutableState<Boolean>, value: Boolean) {
    showVpnSettings.value = value
}

private fun readShowReferrals(showReferrals: MutableState<Boolean>): Boolean = showReferrals.value

private fun writeShowReferrals(showReferrals: MutableState<Boolean>, value: Boolean) {
    showReferrals.value = value
}

/**
 * A null value means no referral claim is in progress. The setter accepts null so callers can
 * clear it.
 */
private fun readReferralClaimStart(
    referralClaimStart: MutableState<ReferralClaimStart?>,
): ReferralClaimStart? = referralClaimStart.value

private fun writeReferralClaimStart(
    referralClaimStart: MutableState<ReferralClaimStart?>,
    start: ReferralClaimStart?,
) {
    referralClaimStart.value = start
}

private fun readShowSupport(showSupport: MutableState<Boolean>): Boolean = showSupport.value

private fun writeShowSupport(showSupport: MutableState<Boolean>, value: Boolean) {
    showSupport.value = value
}

private fun readShowSplitTunneling(showSplitTunneling: MutableState<Boolean>): Boolean =
    showSplitTunneling.value

private fun writeShowSplitTunneling(showSplitTunneling: MutableState<Boolean>, value: Boolean) {
    showSplitTunneling.value = value
}

private fun readShowFamilyDevices(showFamilyDevices: MutableState<Boolean>): Boolean =
    showFamilyDevices.value

private fun writeShowFamilyDevices(showFamilyDevices: MutableState<Boolean>, value: Boolean) {
    showFamilyDevices.value = value
}

private fun readPendingPushTap(pendingPushTap: State<PushTap?>): PushTap? = pendingPushTap.value

/**
 * showPaywall and paywallAutoOffered are independent holders. Setting one never changes the other.
 */
private fun readShowPaywall(showPaywall: MutableState<Boolean>): Boolean = showPaywall.value

private fun writeShowPaywall(showPaywall: MutableState<Boolean>, value: Boolean) {
    showPaywall.value = value
}

private fun readPaywallAutoOffered(paywallAutoOffered: MutableState<Boolean>): Boolean =
    paywallAutoOffered.value

private fun writePaywallAutoOffered(paywallAutoOffered: MutableState<Boolean>, value: Boolean) {
    paywallAutoOffered.value = value
}

private fun readShowMapPaywall(showMapPaywall: MutableState<Boolean>): Boolean =
    showMapPaywall.value

private fun writeShowMapPaywall(showMapPaywall: MutableState<Boolean>, value: Boolean) {
    showMapPaywall.value = value
}

/**
 * Same body as readConnectionStateHomeContent, but kept under a separate name for the pager.
 */
private fun readConnectionStateHomePager(
    connectionState: State<VpnConnectionState>,
): VpnConnectionState = connectionState.value

private fun readSelectedServerHomePager(
    selectedServer: State<VpnServer?>,
): VpnServer? = selectedServer.value

private fun readConnectingRouteHomePager(
    connectingRoute: State<MultiHopTarget?>,
): MultiHopTarget? = connectingRoute.value

private fun readShowUpgradePaywall(showUpgradePaywall: MutableState<Boolean>): Boolean =
    showUpgradePaywall.value

private fun writeShowUpgradePaywall(showUpgradePaywall: MutableState<Boolean>, value: Boolean) {
    showUpgradePaywall.value = value
}

/**
 * Like filterRequestToken, this is an Int holder read through intValue.
 */
private fun readFocusSearchToken(focusSearchToken: MutableIntState): Int =
    focusSearchToken.intValue

private fun writeFocusSearchToken(focusSearchToken: MutableIntState, value: Int) {
    focusSearchToken.intValue = value
}

/**
 * Returns null when no device slot release is pending.
 */
private fun readSlotRelease(slotRelease: State<DeviceSlotRelease?>): DeviceSlotRelease? =
    slotRelease.value

/**
 * Same body as readCriticalEventHomeContent; it reads a nullable AppError.Vpn, where null means no
 * critical event.
 */
private fun readCriticalEventCriticalConnectDialogs(
    criticalEvent: State<AppError.Vpn?>,
): AppError.Vpn? = criticalEvent.value

/**
 * Returns the whole AuthUiState object as held. Any field read from it reflects this one snapshot.
 */
private fun readAuthUiState(authUiState: State<AuthUiState>): AuthUiState = authUiState.value

/**
 * Reads a Boolean that the caller checks before revealing the account number.
 */
private fun readCanRevealAccountNumber(
    canRevealAccountNumber: State<Boolean>,
): Boolean = canRevealAccountNumber.value
