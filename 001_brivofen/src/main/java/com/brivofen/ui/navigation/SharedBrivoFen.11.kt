/*
 * Picks what fills the home area: one full-screen overlay chosen by the MutableState flags the
 * caller owns, or else the base home screen for TV or other devices. Each overlay closes by
 * clearing only its own flag in onBack, and the base screens and VPN settings open overlays by
 * setting flags, so all screen changes go through this shared state. The order of the checks acts
 * as a back stack. Flags for the paywall and family devices are set here but never read within
 * this function.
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
import com.brivofen.ui.settings.SharedSettingsViewModel
import com.brivofen.ui.settings.VpnSettingsScreen
import com.brivofen.ui.splittunneling.SplitTunnelingScreenContent
import com.brivofen.ui.support.SupportHostSlots
import com.brivofen.ui.support.SupportOverlay
import com.brivofen.ui.tv.TvHomeScreen

/**
 * Draws the overlay picked by the visibility flags, or else the TV home screen or the home pager.
 * The first flag that is set wins.
 */
@Composable
@Suppress("LongMethod")
private fun HomeContentInner(
    mainViewModel: SharedMainViewModel,
    shell: PlatformShell,
    graph: UiGraph,
    authViewModel: SharedAuthViewModel,
    settingsViewModel: SharedSettingsViewModel,
    referralSlots: ReferralHostSlots,
    themeOption: ThemeOption,
    canHandOffUpgrade: Boolean,
    onThemeSelected: (ThemeOption) -> Unit,
    onSignInWithGoogle: () -> Unit,
    paddingValues: PaddingValues,
    requestedFilter: MutableState<VpnCountry.ServiceFilter?>,
    filterRequestToken: MutableIntState,
    pagerState: PagerState,
    mapExpanded: MutableState<Boolean>,
    requestServersFilter: (VpnCountry.ServiceFilter?) -> Unit,
    showSupport: MutableState<Boolean>,
    showAppSettings: MutableState<Boolean>,
    showVpnSettings: MutableState<Boolean>,
    showSplitTunneling: MutableState<Boolean>,
    showPaywall: MutableState<Boolean>,
    showFamilyDevices: MutableState<Boolean>,
    referralSection: @Composable () -> Unit,
    showReferrals: MutableState<Boolean>,
    openReferralsSection: () -> Unit,
) {
    when {
        // Split tunneling is checked first because VPN settings opens it without clearing
        // showVpnSettings. While both flags are true this branch wins. Its onBack clears only
        // showSplitTunneling, so the VPN settings screen shows again.
        showSplitTunneling.value -> {
            SplitTunnelingScreenContent(
                onBack = { showSplitTunneling.value = false },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // If both showAppSettings and showVpnSettings are true, app settings is shown. Closing it
        // then reveals VPN settings, because that flag is still set.
        showAppSettings.value -> {
            AppSettingsOverlay(
                shell = shell,
                themeOption = themeOption,
                onThemeSelected = onThemeSelected,
                settingsViewModel = settingsViewModel,
                onBack = { showAppSettings.value = false },
            )
        }

        // The kill-switch sheet, the auto-connect support flag and the proxy-mode section all come
        // from shell. The screen's per-platform parts therefore follow the shell.
        showVpnSettings.value -> {
            VpnSettingsScreen(
                onBack = { showVpnSettings.value = false },
                onSplitTunnelingClick = { showSplitTunneling.value = true },
                viewModel = settingsViewModel,
                modifier = Modifier.fillMaxSize(),
                killSwitchSheet = shell.killSwitchSheet,
                supportsAutoConnect = shell.supportsAutoConnect,
                proxyModeSection = shell.proxyModeTunnel,
            )
        }

        showSupport.value -> {
            // The slots are rebuilt on each recomposition of this branch from the shell and from
            // rateAppAction(graph).
            val supportSlots =
                SupportHostSlots(
                    isTv = shell.isTv(),
                    rateAppAction = rateAppAction(graph),
                    aboutUpdateRow = shell.aboutUpdateRow,
                    openLogsFolder = shell.openLogsFolder,
                )
            SupportOverlay(
                slots = supportSlots,
                onBack = { showSupport.value = false },
            )
        }

        // Referrals is the last overlay checked, so any other open overlay hides it. The slots
        // come from the caller as they are.
        showReferrals.value -> {
            ReferralOverlay(
                slots = referralSlots,
                onBack = { showReferrals.value = false },
            )
        }

        // The platform check comes after every overlay flag, so overlays cover the TV screen too.
        // The TV screen gets no pager, map or filter state. Its subscribe action only sets
        // showPaywall, which this when never reads.
        shell.isTv() -> {
            TvHomeScreen(
                shell = shell,
                authViewModel = authViewModel,
                mainViewModel = mainViewModel,
                paddingValues = paddingValues,
                onAppSettingsClick = { showAppSettings.value = true },
                onVpnSettingsClick = { showVpnSettings.value = true },
                onNeedHelpClick = { showSupport.value = true },
                onFamilyDevicesClick = { showFamilyDevices.value = true },
                onSignInWithGoogle = onSignInWithGoogle,
                onSubscribeClick = { showPaywall.value = true },
                canUpgradeBlocked = canHandOffUpgrade,
                referralSection = referralSection,
                modifier = Modifier.fillMaxSize(),
            )
        }

        else -> {
            // The map, filter and token states are read here as plain values. A change to any of
            // them recomposes this function and reaches the pager. A change in the token alone is
            // passed on even when the requested filter stays the same.
            HomePager(
                pagerState = pagerState,
                paddingValues = paddingValues,
                shell = shell,
                authViewModel = authViewModel,
                mainViewModel = mainViewModel,
                themeOption = themeOption,
                mapExpanded = mapExpanded.value,
                onMapExpandedChange = { expanded -> mapExpanded.value = expanded },
                onAppSettingsClick = { showAppSettings.value = true },
                onVpnSettingsClick = { showVpnSettings.value = true },
                onNeedHelpClick = { showSupport.value = true },
                onFamilyDevicesClick = { showFamilyDevices.value = true },
                onSignInWithGoogle = onSignInWithGoogle,
                requestedFilter = requestedFilter.value,
                filterRequestToken = filterRequestToken.intValue,
                onScrollToSearch = requestServersFilter,
                referralSection = referralSection,
                onOpenReferrals = openReferralsSection,
            )
        }
    }
}
