/*
 * Private file-level helpers that read or write the value held by a Compose State or MutableState
 * passed in, so callers in this file never touch .value directly. Getters take a read-only State
 * or a MutableState and return its current value. Setters assign a new value, which Compose
 * snapshot state reports to any composition that read it, so that composition can recompose. Only
 * notifyWebCabinetClosed does more than pass a value through: it combines two states so that a
 * close callback runs once per opened request.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.MutableState
import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.subscription.Tier
import com.brivofen.data.trial.TrialUiState
import com.brivofen.ui.platform.WebCabinetRequest
import com.brivofen.ui.push.PushTap
import com.brivofen.ui.referral.ReferralClaimStart
import com.brivofen.ui.servers.ServersFilter
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState

/**
 * Reading .value inside a composable subscribes that composable to later changes, so the caller's
 * scope decides what recomposes.
 */
private fun isLoggedIn(s: androidx.compose.runtime.State<Boolean>) = s.value

private fun isTokenCacheReady(s: androidx.compose.runtime.State<Boolean>) = s.value

private fun isAuthCheckInProgress(s: androidx.compose.runtime.State<Boolean>) = s.value

private fun isAppLocked(s: androidx.compose.runtime.State<Boolean>) = s.value

private fun isInsideApp(s: androidx.compose.runtime.State<Boolean>) = s.value

/**
 * Yields null when no error is held, so callers must handle the null case before using the error.
 */
private fun pendingDeviceLimit(
    s: androidx.compose.runtime.State<com.brivofen.core.error.AppError.Vpn.DeviceLimitExceeded?>,
) = s.value

private fun isCleaningUpSlot(s: androidx.compose.runtime.State<Boolean>) = s.value

private fun deviceLimitCleanupError(s: androidx.compose.runtime.State<com.brivofen.core.error.AppError?>) = s.value

// Accessors for the web cabinet state.
private fun webCabinetRequest(s: MutableState<WebCabinetRequest?>) = s.value

/**
 * Passing null clears the request, and after that notifyWebCabinetClosed returns early.
 */
private fun setWebCabinetRequest(s: MutableState<WebCabinetRequest?>, v: WebCabinetRequest?) {
    s.value = v
}

private fun webCabinetClosedNotified(s: MutableState<Boolean>) = s.value

private fun setWebCabinetClosedNotified(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

/**
 * Runs opened.onClosed only when a request is held and the notified flag is false. The flag stays
 * true until a caller resets it with setWebCabinetClosedNotified(false), so a new request must
 * come with that reset or its close goes unreported.
 */
private fun notifyWebCabinetClosed(
    openedState: MutableState<WebCabinetRequest?>,
    notified: MutableState<Boolean>,
) {
    // With no open request there is nothing to notify, and the flag is left unchanged.
    val opened = openedState.value ?: return
    if (notified.value) return
    // Setting the flag before the callback means a nested call from onClosed returns at the check
    // above, and the flag stays set even if the callback throws.
    notified.value = true
    opened.onClosed?.invoke()
}

/**
 * Holds a plain String, so an empty string is a valid stored value, distinct from having no value.
 */
private fun appliedGate(s: MutableState<String>) = s.value

private fun setAppliedGate(s: MutableState<String>, v: String) {
    s.value = v
}

/**
 * The lambda is read from state when called, so each call gets the lambda most recently stored.
 */
private fun currentOnDismiss(s: androidx.compose.runtime.State<() -> Unit>) = s.value

private fun helpLabel(s: androidx.compose.runtime.State<String?>) = s.value

/**
 * The callback is nullable, so callers must check it or invoke it with ?.invoke().
 */
private fun currentOpenSupport(s: androidx.compose.runtime.State<(() -> Unit)?>) = s.value

// Accessors for the home screen state.
private fun connectionState(s: androidx.compose.runtime.State<VpnConnectionState>) = s.value

private fun selectedServer(s: androidx.compose.runtime.State<VpnServer?>) = s.value

private fun connectionDuration(s: androidx.compose.runtime.State<Long>) = s.value

private fun isChangingRegion(s: androidx.compose.runtime.State<Boolean>) = s.value

private fun fastestPreview(s: androidx.compose.runtime.State<VpnServer?>) = s.value

private fun connectingRoute(s: androidx.compose.runtime.State<MultiHopTarget?>) = s.value

private fun tier(s: androidx.compose.runtime.State<Tier>) = s.value

private fun tierConfirmed(s: androidx.compose.runtime.State<Boolean>) = s.value

private fun criticalEvent(s: androidx.compose.runtime.State<AppError.Vpn?>) = s.value

private fun trial(s: androidx.compose.runtime.State<TrialUiState>) = s.value

private fun trialEndedCardShown(s: androidx.compose.runtime.State<Boolean>) = s.value

private fun mapExpanded(s: MutableState<Boolean>) = s.value

private fun setMapExpanded(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

/**
 * MutableIntState keeps the Int unboxed, so it is read and written through intValue instead of
 * value.
 */
private fun filterRequestToken(s: androidx.compose.runtime.MutableIntState) = s.intValue

private fun setFilterRequestToken(s: androidx.compose.runtime.MutableIntState, v: Int) {
    s.intValue = v
}

private fun requestedFilter(s: MutableState<ServersFilter>) = s.value

private fun setRequestedFilter(s: MutableState<ServersFilter>, v: ServersFilter) {
    s.value = v
}

private fun showAppSettings(s: MutableState<Boolean>) = s.value

private fun setShowAppSettings(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun showVpnSettings(s: MutableState<Boolean>) = s.value

private fun setShowVpnSettings(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun showDnsSettings(s: MutableState<Boolean>) = s.value

private fun setShowDnsSettings(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun showReferrals(s: MutableState<Boolean>) = s.value

private fun setShowReferrals(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

/**
 * Stores a ReferralClaimStart as given; the non-null type means the state always holds some value.
 */
private fun referralClaimStart(s: MutableState<ReferralClaimStart>) = s.value

private fun setReferralClaimStart(s: MutableState<ReferralClaimStart>, v: ReferralClaimStart) {
    s.value = v
}

private fun showSupport(s: MutableState<Boolean>) = s.value

private fun setShowSupport(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun showSplitTunneling(s: MutableState<Boolean>) = s.value

private fun setShowSplitTunneling(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun showFamilyDevices(s: MutableState<Boolean>) = s.value

private fun setShowFamilyDevices(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun pendingPushTap(s: androidx.compose.runtime.State<PushTap?>) = s.value

private fun showPaywall(s: MutableState<Boolean>) = s.value

private fun setShowPaywall(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun paywallAutoOffered(s: MutableState<Boolean>) = s.value

private fun setPaywallAutoOffered(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

private fun showMapPaywall(s: MutableState<Boolean>) = s.value

private fun setShowMapPaywall(s: MutableState<Boolean>, v: Boolean) {
    s.value = v
}

/**
 * Reads the same type as connectionState but from whatever State object the caller passes, so the
 * two can differ.
 */
private fun pagerConnectionState(s: androidx.compose.runtime.State<VpnConnectionState>) = s.value
