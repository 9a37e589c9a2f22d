/*
 * Holds a full-screen opaque overlay composable plus one-line helpers that read or write Compose
 * State and MutableState holders, each named after the consumer that uses it (app root, in-app
 * notice layer, nav host, web cabinet drag handle, connect-failure snackbar, home content).
 * Readers only return .value, so a read made during composition subscribes that composition to
 * later changes of the holder. Setters write MutableState.value, which invalidates every
 * composition that read it. notifyWebCabinetClosed pairs the web cabinet request holder with the
 * closed-notified flag so the close callback fires once per request until the flag is cleared
 * again.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.data.settings.ThemeOption
import com.brivofen.data.subscription.Tier
import com.brivofen.data.trial.TrialUiState
import com.brivofen.ui.auth.AuthUiState
import com.brivofen.ui.install.PairingStep
import com.brivofen.ui.platform.WebCabinetRequest
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState

/**
 * Content starts at the top-start corner rather than centered, and the caller chooses the backdrop
 * color.
 */
@Composable
internal fun PairingOverlay(
    background: Color,
    content: @Composable () -> Unit,
) {
    // Непрозрачный бэкдроп во весь экран (fillMaxSize + background), контент поверх.
    Box(
        modifier = Modifier.fillMaxSize().background(background),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * Each getter below reads the holder's current value; none cache it, so every call sees the latest
 * state.
 */
private fun sharedBrivoFenRootIsInsideApp(isInsideApp: State<Boolean>): Boolean = isInsideApp.value
private fun sharedBrivoFenRootThemeOption(themeOption: State<ThemeOption>): ThemeOption = themeOption.value
private fun sharedBrivoFenRootIsScoped(isScoped: State<Boolean>): Boolean = isScoped.value
private fun sharedBrivoFenRootOwnerUserId(ownerUserId: State<Long?>): Long? = ownerUserId.value
private fun sharedBrivoFenRootIsAppLocked(isAppLocked: State<Boolean>): Boolean = isAppLocked.value
private fun sharedBrivoFenRootPurchaseChannel(purchaseChannel: State<PurchaseChannel>): PurchaseChannel =
    purchaseChannel.value
private fun inAppNoticeLayerIsLoggedIn(isLoggedIn: State<Boolean>): Boolean = isLoggedIn.value
/**
 * Reads the paywall flag that setInAppNoticeLayerShowNoticePaywall writes.
 */
private fun inAppNoticeLayerShowNoticePaywall(showNoticePaywall: MutableState<Boolean>): Boolean =
    showNoticePaywall.value
private fun setInAppNoticeLayerShowNoticePaywall(
    showNoticePaywall: MutableState<Boolean>,
    value: Boolean,
) {
    // Writing the flag recomposes whatever read it through inAppNoticeLayerShowNoticePaywall.
    showNoticePaywall.value = value
}
private fun vpnNavHostAuthUiState(authUiState: State<AuthUiState>): AuthUiState = authUiState.value
private fun vpnNavHostPairingStep(pairingStep: State<PairingStep>): PairingStep = pairingStep.value
/**
 * Internal rather than private, so other files in the module share this reader.
 */
internal fun vpnNavHostIsLoggedIn(isLoggedIn: State<Boolean>): Boolean = isLoggedIn.value
private fun vpnNavHostIsTokenCacheReady(isTokenCacheReady: State<Boolean>): Boolean = isTokenCacheReady.value
private fun vpnNavHostIsAuthCheckInProgress(isAuthCheckInProgress: State<Boolean>): Boolean = isAuthCheckInProgress.value
private fun vpnNavHostIsAppLocked(isAppLocked: State<Boolean>): Boolean = isAppLocked.value
private fun vpnNavHostIsInsideApp(isInsideApp: State<Boolean>): Boolean = isInsideApp.value
/**
 * Null means no device-limit error is waiting to be handled.
 */
private fun vpnNavHostPendingDeviceLimit(pendingDeviceLimit: State<AppError.Vpn.DeviceLimitExceeded?>): AppError.Vpn.DeviceLimitExceeded? =
    pendingDeviceLimit.value
private fun vpnNavHostIsCleaningUpSlot(isCleaningUpSlot: State<Boolean>): Boolean = isCleaningUpSlot.value
/**
 * Null means the last slot cleanup reported no error.
 */
private fun vpnNavHostDeviceLimitCleanupError(deviceLimitCleanupError: State<AppError?>): AppError? =
    deviceLimitCleanupError.value

/**
 * Null means no web cabinet is requested.
 */
internal fun vpnNavHostWebCabinetRequest(webCabinetRequest: MutableState<WebCabinetRequest?>): WebCabinetRequest? =
    webCabinetRequest.value
internal fun setVpnNavHostWebCabinetRequest(
    webCabinetRequest: MutableState<WebCabinetRequest?>,
    value: WebCabinetRequest?,
) {
    // Setting a new request does not clear the closed-notified flag; that flag has its own setter.
    webCabinetRequest.value = value
}
private fun vpnNavHostWebCabinetClosedNotified(webCabinetClosedNotified: MutableState<Boolean>): Boolean =
    webCabinetClosedNotified.value
/**
 * Nothing in this file sets the flag back to false, so another close notification needs a caller
 * to reset it here.
 */
internal fun setVpnNavHostWebCabinetClosedNotified(
    webCabinetClosedNotified: MutableState<Boolean>,
    value: Boolean,
) {
    webCabinetClosedNotified.value = value
}

/**
 * Fires [WebCabinetRequest.onClosed] at most once while the closed-notified flag is unset.
 */
internal fun notifyWebCabinetClosed(
    webCabinetRequest: MutableState<WebCabinetRequest?>,
    webCabinetClosedNotified: MutableState<Boolean>,
) {
    // Reads the request first; with no pending request the flag is left untouched.
    val pending = vpnNavHostWebCabinetRequest(webCabinetRequest)
    if (pending != null && !vpnNavHostWebCabinetClosedNotified(webCabinetClosedNotified)) {
        // The flag is set before the callback runs, so a nested call from inside onClosed already
        // sees it set and does not fire again. Example: request R with flag false sets the flag
        // and runs R.onClosed; a second call then does nothing. With a null onClosed the flag is
        // still set.
        setVpnNavHostWebCabinetClosedNotified(webCabinetClosedNotified, true)
        pending.onClosed?.invoke()
    }
}
/**
 * Plain nullable string holder whose value is returned and stored unchanged.
 */
private fun vpnNavHostAppliedGate(appliedGate: MutableState<String?>): String? = appliedGate.value
private fun setVpnNavHostAppliedGate(
    appliedGate: MutableState<String?>,
    value: String?,
) {
    appliedGate.value = value
}

/**
 * Holding the lambda in State means the caller always invokes the most recent onDismiss, not the
 * one captured at first composition.
 */
private fun webCabinetDragHandleCurrentOnDismiss(currentOnDismiss: State<() -> Unit>): () -> Unit =
    currentOnDismiss.value

/**
 * Null means the snackbar has no help label.
 */
internal fun connectFailureSnackbarEffectHelpLabel(helpLabel: State<String?>): String? =
    helpLabel.value
/**
 * Returns the current support callback, read at call time.
 */
internal fun connectFailureSnackbarEffectCurrentOpenSupport(currentOpenSupport: State<() -> Unit>): () -> Unit =
    currentOpenSupport.value

private fun homeContentConnectionState(connectionState: State<VpnConnectionState>): VpnConnectionState =
    connectionState.value
/**
 * Null when no server is selected.
 */
private fun homeContentSelectedServer(selectedServer: State<VpnServer?>): VpnServer? =
    selectedServer.value
private fun homeContentConnectionDuration(connectionDuration: State<Long>): Long = connectionDuration.value
private fun homeContentIsChangingRegion(isChangingRegion: State<Boolean>): Boolean = isChangingRegion.value
private fun homeContentFastestPreview(fastestPreview: State<VpnServer?>): VpnServer? = fastestPreview.value
/**
 * Null when no route is being connected.
 */
private fun homeContentConnectingRoute(connectingRoute: State<MultiHopTarget?>): MultiHopTarget? =
    connectingRoute.value
private fun homeContentKillSwitchBlocking(killSwitchBlocking: State<Boolean>): Boolean = killSwitchBlocking.value
private fun homeContentTunnelState(tunnelState: State<VpnConnectionState>): VpnConnectionState = tunnelState.value
private fun homeContentTier(tier: State<com.brivofen.data.subscription.Tier>): com.brivofen.data.subscription.Tier = tier.value
private fun homeContentTierConfirmed(tierConfirmed: State<Boolean>): Boolean = tierConfirmed.value
/**
 * Null when there is no critical VPN event.
 */
private fun homeContentCriticalEvent(criticalEvent: State<AppError.Vpn?>): AppError.Vpn? = criticalEvent.value
private fun homeContentTrial(trial: State<TrialUiState>): TrialUiState = trial.value
