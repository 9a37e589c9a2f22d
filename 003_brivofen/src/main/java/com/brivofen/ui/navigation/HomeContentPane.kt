/*
 * Routes the home area to exactly one full-size screen, chosen from boolean MutableState flags
 * that the caller owns and shares with the screens shown here. The if-else chain is a priority
 * order: the first flag found set wins. When no flag is set, the pane falls back to the TV home
 * screen on TV shells, or to the regular home body elsewhere. Screens open each other by setting a
 * flag to true and close themselves by clearing their own flag, so the pane renders from the flags
 * alone and keeps no state of its own.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.haptics.ConnectionHaptics
import com.brivofen.ui.haptics.LocalConnectionHaptics
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.referral.ReferralHostSlots
import com.brivofen.ui.referral.ReferralOverlay
import com.brivofen.ui.servers.ServersFilter
import com.brivofen.ui.settings.DnsSettingsScreen
import com.brivofen.ui.settings.SharedSettingsViewModel
import com.brivofen.ui.settings.VpnSettingsScreen
import com.brivofen.ui.splittunneling.SplitTunnelingScreenContent
import com.brivofen.ui.support.SupportHostSlots
import com.brivofen.ui.support.SupportOverlay
import com.brivofen.ui.tv.TvHomeScreen

/**
 * Home screen pane: picks which overlay or screen to show from the visibility flags, with a
 * remembered open or dismiss callback for each.
 */
@Composable
internal fun homeContentPane(
    pagerState: PagerState,
    paddingValues: PaddingValues,
    shell: PlatformShell,
    graph: UiGraph,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    settingsViewModel: SharedSettingsViewModel,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    mapExpanded: MutableState<Boolean>,
    requestServersFilter: (ServersFilter) -> Unit,
    showAppSettings: MutableState<Boolean>,
    showVpnSettings: MutableState<Boolean>,
    showDnsSettings: MutableState<Boolean>,
    referralSection: @Composable () -> Unit,
    referralSlots: ReferralHostSlots,
    showSupport: MutableState<Boolean>,
    showFamilyDevices: MutableState<Boolean>,
    showReferrals: MutableState<Boolean>,
    showSplitTunneling: MutableState<Boolean>,
    requestedFilter: MutableState<ServersFilter?>,
    filterRequestToken: MutableIntState,
    connectionHaptics: ConnectionHaptics,
    canHandOffUpgrade: Boolean,
    canCheckout: Boolean,
    showPaywall: MutableState<Boolean>,
    openReferralsSection: () -> Unit,
    onSignIn: (() -> Unit)?,
) {
    // Split tunneling is checked first because VPN settings opens it while the VPN settings flag
    // stays true. Back clears only the split tunneling flag, so the user lands on VPN settings
    // again.
    if (readShowSplitTunneling(showSplitTunneling)) {
        // Keying remember on the state holder keeps the same lambda instance across
        // recompositions, so the child gets a stable onBack. A new lambda is made only if a
        // different holder is passed in.
        val closeSplitTunneling = remember(showSplitTunneling) { { writeShowSplitTunneling(showSplitTunneling, false) } }
        SplitTunnelingScreenContent(onBack = closeSplitTunneling, modifier = Modifier.fillMaxSize())
    } else if (readShowAppSettings(showAppSettings)) {
        val closeAppSettings = remember(showAppSettings) { { writeShowAppSettings(showAppSettings, false) } }
        // The arguments are positional, so their order must match the overlay's parameter list.
        AppSettingsOverlay(shell, themeOption, onThemeSelected, settingsViewModel, closeAppSettings)
    } else if (readShowDnsSettings(showDnsSettings)) {
        // DNS settings also rank above VPN settings for the same reason as split tunneling: VPN
        // settings opens them without clearing its own flag.
        val closeDnsSettings = remember(showDnsSettings) { { writeShowDnsSettings(showDnsSettings, false) } }
        DnsSettingsScreen(
            settingsViewModel = settingsViewModel,
            onBack = closeDnsSettings,
            modifier = Modifier.fillMaxSize(),
        )
    } else if (readShowVpnSettings(showVpnSettings)) {
        val closeVpnSettings = remember(showVpnSettings) { { writeShowVpnSettings(showVpnSettings, false) } }
        // These callbacks only set the target flag. Both targets are checked earlier in the chain,
        // so the next recomposition shows the target in place of VPN settings, and closing it
        // returns here.
        val openSplitTunneling = remember(showSplitTunneling) { { writeShowSplitTunneling(showSplitTunneling, true) } }
        val openDnsSettings = remember(showDnsSettings) { { writeShowDnsSettings(showDnsSettings, true) } }
        VpnSettingsScreen(
            onBack = closeVpnSettings,
            onNavigateToSplitTunneling = openSplitTunneling,
            onNavigateToDns = openDnsSettings,
            settingsViewModel = settingsViewModel,
            modifier = Modifier.fillMaxSize(),
            killSwitchSheet = shell.killSwitchSheet,
            // The shell's kill switch toggle is a composable that yields the setting, if the platform has one.
            killSwitch = shell.killSwitchToggle?.invoke(),
            showAutoConnect = shell.supportsAutoConnect,
            proxyModeTunnel = shell.proxyModeTunnel,
        )
    } else if (readShowSupport(showSupport)) {
        // The support slots are rebuilt on every recomposition of this branch; only the dismiss
        // callback is remembered.
        SupportOverlay(
            slots = SupportHostSlots(
                shell.isTv,
                rateAppAction(graph),
                shell.aboutUpdateRow,
                shell.openLogsFolder,
            ),
            onBack = remember(showSupport) { { writeShowSupport(showSupport, false) } },
        )
    } else if (readShowReferrals(showReferrals)) {
        // Referrals rank below support, so if both flags are set, support shows and referrals
        // appear only after support is dismissed.
        val closeReferrals = remember(showReferrals) { { writeShowReferrals(showReferrals, false) } }
        ReferralOverlay(
            slots = referralSlots,
            onBack = closeReferrals,
        )
    } else if (shell.isTv) {
        // TV gets its own home screen; the settings, support, family devices and paywall pages open from it.
        val openAppSettings = remember(showAppSettings) { { writeShowAppSettings(showAppSettings, true) } }
        // Each open callback sets its own flag. App settings, VPN settings and support are checked
        // above this branch, so setting one of them replaces the TV home screen on the next
        // recomposition.
        val openVpnSettings = remember(showVpnSettings) { { writeShowVpnSettings(showVpnSettings, true) } }
        val openSupport = remember(showSupport) { { writeShowSupport(showSupport, true) } }
        val openFamilyDevices = remember(showFamilyDevices) { { writeShowFamilyDevices(showFamilyDevices, true) } }
        // This pane only ever sets showPaywall and showFamilyDevices; neither flag selects a
        // branch of this chain.
        val openPaywall = remember(showPaywall) { { writeShowPaywall(showPaywall, true) } }
        // canUpgrade is true when either upgrade path is available. For example,
        // canHandOffUpgrade false with canCheckout true still gives true, and it is false only
        // when both are false.
        TvHomeScreen(
            shell = shell,
            authViewModel = authViewModel,
            mainViewModel = mainViewModel,
            paddingValues = paddingValues,
            onNavigateToAppSettings = openAppSettings,
            onNavigateToVpnSettings = openVpnSettings,
            onNavigateToSupport = openSupport,
            onOpenFamilyDevices = openFamilyDevices,
            onSignIn = onSignIn,
            onUpgrade = openPaywall,
            canUpgrade = canHandOffUpgrade || canCheckout,
            referralSection = referralSection,
            modifier = Modifier.fillMaxSize(),
        )
    } else {
        // The home body reads the connection haptics through LocalConnectionHaptics.
        CompositionLocalProvider(LocalConnectionHaptics provides connectionHaptics) {
            // The body gets the flag holders themselves rather than callbacks, so it can open
            // settings, support and family devices by writing to them. requestedFilter and
            // filterRequestToken pass through unchanged.
            HomePagerContent(
                pagerState = pagerState,
                paddingValues = paddingValues,
                shell = shell,
                authViewModel = authViewModel,
                mainViewModel = mainViewModel,
                themeOption = themeOption,
                mapExpandedState = mapExpanded,
                showAppSettingsState = showAppSettings,
                showVpnSettingsState = showVpnSettings,
                showSupportState = showSupport,
                showFamilyDevicesState = showFamilyDevices,
                onSignIn = onSignIn,
                requestServersFilter = requestServersFilter,
                referralSection = referralSection,
                onOpenReferralsSection = openReferralsSection,
                requestedFilterState = requestedFilter,
                filterRequestTokenState = filterRequestToken,
            )
        }
    }
}
