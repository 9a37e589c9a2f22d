/*
 * Routes the home area to one screen from a set of boolean flags the caller holds, so each
 * destination is opened by setting its flag to true and closed by its own back handler setting it
 * to false. The flags are checked in a fixed priority, and the first true one wins. When no
 * overlay flag is set, the platform shell decides between a TV home screen and the pager-based
 * home. No state lives here: every flag, the map-expanded value and the server filter request
 * belong to the caller and are only read or written through the passed holders.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.referral.ReferralHostSlots
import com.brivofen.ui.referral.ReferralOverlay
import com.brivofen.ui.settings.DnsSettingsScreen
import com.brivofen.ui.settings.SharedSettingsViewModel
import com.brivofen.ui.settings.VpnSettingsScreen
import com.brivofen.ui.splittunneling.SplitTunnelingScreenContent
import com.brivofen.ui.support.SupportHostSlots
import com.brivofen.ui.support.SupportOverlay
import com.brivofen.ui.tv.TvHomeScreen

// Assembles the body of the home content: it picks which overlay, settings, support,
// referral, TV or pager screen to show from the current state flags.
@Composable
private fun HomeContentBody(
    shell: PlatformShell,
    graph: UiGraph,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    settingsViewModel: SharedSettingsViewModel,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    showSplitTunneling: MutableState<Boolean>,
    showAppSettings: MutableState<Boolean>,
    showVpnSettings: MutableState<Boolean>,
    showDnsSettings: MutableState<Boolean>,
    showPaywall: MutableState<Boolean>,
    showReferrals: MutableState<Boolean>,
    showFamilyDevices: MutableState<Boolean>,
    showSupport: MutableState<Boolean>,
    requestedServersFilter: MutableState<ServerFilterRequest?>,
    serversFilterRequestToken: MutableIntState,
    mapExpanded: MutableState<Boolean>,
    pagerState: PagerState,
    canHandOffUpgrade: Boolean,
    onSignIn: () -> Unit,
    onOpenReferralSection: () -> Unit,
    requestServersFilter: (ServerFilterRequest) -> Unit,
    referralSection: @Composable () -> Unit,
    referralHostSlots: ReferralHostSlots,
    paddingValues: PaddingValues,
) {
    // Branch order is the stacking order. Several flags can be true at once, and reading each
    // `.value` here subscribes this composable to it, so any flag change re-picks the screen.
    when {
        // Split tunneling is checked before VPN settings because VPN settings opens it without
        // clearing its own flag. For example, with showVpnSettings true, tapping split tunneling
        // makes both true, so this branch shows. Back clears only this flag, which falls through
        // to VPN settings again.
        showSplitTunneling.value -> SplitTunnelingScreenContent(
            onBack = { showSplitTunneling.value = false },
            modifier = Modifier.fillMaxSize(),
        )

        // App settings sits above the DNS and VPN branches, so it covers them while open. Its back
        // handler clears only its own flag.
        showAppSettings.value -> AppSettingsOverlay(
            shell = shell,
            themeOption = themeOption,
            onThemeSelected = onThemeSelected,
            viewModel = settingsViewModel,
            onBack = { showAppSettings.value = false },
        )

        // DNS settings is opened from VPN settings the same way split tunneling is. Placing it
        // above the VPN branch makes it show while both flags are true, and back returns to VPN
        // settings.
        showDnsSettings.value -> DnsSettingsScreen(
            viewModel = settingsViewModel,
            onBack = { showDnsSettings.value = false },
            modifier = Modifier.fillMaxSize(),
        )

        // The kill-switch sheet, auto-connect and proxy-mode options come from the shell, so each
        // platform decides which of these options appear.
        showVpnSettings.value -> VpnSettingsScreen(
            onBack = { showVpnSettings.value = false },
            onNavigateToSplitTunneling = { showSplitTunneling.value = true },
            onNavigateToDns = { showDnsSettings.value = true },
            viewModel = settingsViewModel,
            modifier = Modifier.fillMaxSize(),
            killSwitchInfoRequested = shell.killSwitchSheet,
            showAutoConnect = shell.supportsAutoConnect,
            showProxyMode = shell.proxyModeTunnel,
        )

        // File export in support is offered exactly when the shell reports a TV host. The update
        // row and logs-folder action are also taken from the shell.
        showSupport.value -> SupportOverlay(
            hostSlots = SupportHostSlots(
                hostSupportsFileExport = shell.isTv(),
                onRateApp = rateAppAction(graph),
                aboutUpdateRow = shell.aboutUpdateRow,
                onOpenLogsFolder = shell.openLogsFolder,
            ),
            onBack = { showSupport.value = false },
        )

        // Referral slots are built by the caller and passed through unchanged.
        showReferrals.value -> ReferralOverlay(
            hostSlots = referralHostSlots,
            onBack = { showReferrals.value = false },
        )

        // The TV check comes after every overlay flag, so on TV any open overlay still replaces
        // the TV home. Its upgrade button sets the paywall flag, which this function does not
        // read.
        shell.isTv() -> TvHomeScreen(
            shell = shell,
            authViewModel = authViewModel,
            mainViewModel = mainViewModel,
            paddingValues = paddingValues,
            onSettingsClick = { showAppSettings.value = true },
            onVpnSettingsClick = { showVpnSettings.value = true },
            onSupportClick = { showSupport.value = true },
            onFamilyDevicesClick = { showFamilyDevices.value = true },
            onSignInClick = onSignIn,
            onUpgradeClick = { showPaywall.value = true },
            canHandOffUpgrade = canHandOffUpgrade,
            referralSection = referralSection,
            modifier = Modifier.fillMaxSize(),
        )

        else -> HomePager(
            pagerState = pagerState,
            paddingValues = paddingValues,
            shell = shell,
            authViewModel = authViewModel,
            mainViewModel = mainViewModel,
            themeOption = themeOption,
            mapExpanded = mapExpanded.value,
            onMapExpandedChange = { mapExpanded.value = it },
            onSettingsClick = { showAppSettings.value = true },
            onVpnSettingsClick = { showVpnSettings.value = true },
            onSupportClick = { showSupport.value = true },
            onFamilyDevicesClick = { showFamilyDevices.value = true },
            onSignInClick = onSignIn,
            requestedServersFilter = requestedServersFilter.value,
            serversFilterRequestToken = serversFilterRequestToken.intValue,
            onServerFilterRequest = requestServersFilter,
            referralSection = referralSection,
            onOpenReferralSection = onOpenReferralSection,
        )
    }
}
