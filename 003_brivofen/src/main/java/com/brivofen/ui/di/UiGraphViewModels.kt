package com.brivofen.ui.di

import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.main.SharedMainViewModel

/** Builds the shared auth view model bound to this graph's dependencies. */
@Suppress("NOTHING_TO_INLINE")
inline fun UiGraph.createSharedAuthViewModel(): SharedAuthViewModel = SharedAuthViewModel(
    authRepository,
    devicesRepository,
    webAuthLauncher,
    networkMonitor,
    biometricGate,
    biometricPreferences,
    apiEndpointResolver,
    appConfig,
    externalUrlOpener,
    workingSetRepository,
    entitlementRefresh,
)

/** Builds the shared main view model bound to this graph's dependencies. */
@Suppress("NOTHING_TO_INLINE")
inline fun UiGraph.createSharedMainViewModel(): SharedMainViewModel = SharedMainViewModel(
    mapAnimationManager,
    vpnController,
    serverRepository,
    geolocationRepository,
    devicesRepository,
    workingSetRepository,
    subscriptionSource,
    whitelistQuota,
    whitelistFreeClaims,
    s3BridgeInUse,
    xdriveRows,
    networkMonitor.isNetworkAvailable,
)
