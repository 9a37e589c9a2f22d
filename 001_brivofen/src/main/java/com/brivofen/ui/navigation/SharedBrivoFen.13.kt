package com.brivofen.ui.navigation

// The composables below are declared in other parts of this file. The Compose
// compiler gives each of them a restart scope that calls the function again
// with the same arguments and updated changed flags:
// @Composable fun CriticalConnectDialogs(mainViewModel: SharedMainViewModel, authViewModel: SharedAuthViewModel, actions: ConnectRefusalActions)
// @Composable fun PairingOverlay(background: Color, content: @Composable () -> Unit)
// @Composable fun HomePager(pagerState: PagerState, paddingValues: PaddingValues, shell: PlatformShell, authViewModel: SharedAuthViewModel, mainViewModel: SharedMainViewModel, themeOption: ThemeOption, mapExpanded: Boolean, onMapExpandedChange: (Boolean) -> Unit, onNavigateToAppSettings: () -> Unit, onNavigateToVpnSettings: () -> Unit, onNavigateToSupport: () -> Unit, onOpenFamilyDevices: () -> Unit, onSignIn: () -> Unit, requestedFilter: ServersFilter, filterRequestToken: Int, onRequestFilter: (ServersFilter) -> Unit, referralSection: @Composable () -> Unit, onOpenReferrals: () -> Unit)
// @Composable fun DeviceLimitRefusalDialog(error: AppError.Vpn.DeviceLimitExceeded, mainViewModel: SharedMainViewModel, onManageDevices: () -> Unit, onBuyPremium: () -> Unit)
// @Composable fun AppSettingsOverlay(shell: PlatformShell, themeOption: ThemeOption, onThemeSelected: (ThemeOption) -> Unit, settingsViewModel: SharedSettingsViewModel, onBack: () -> Unit)
// @Composable fun SettingsTab(authViewModel: SharedAuthViewModel, supportsWebCabinet: Boolean, onNavigateToAppSettings: () -> Unit, onNavigateToVpnSettings: () -> Unit, onNavigateToSupport: () -> Unit, onOpenFamilyDevices: () -> Unit, onSignIn: () -> Unit, referralSection: @Composable () -> Unit)
//
// SettingsTab's delete-account callback takes an `onDone` callback, calls
// authViewModel.deleteAccount and invokes `onDone` once the deletion completes.
