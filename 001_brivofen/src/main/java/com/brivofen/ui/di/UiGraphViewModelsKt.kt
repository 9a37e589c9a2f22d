@file:JvmName("UiGraphViewModelsKt")

package com.brivofen.ui.di

import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.main.SharedMainViewModel

/** Builds a fresh [SharedAuthViewModel] from the app graph. */
public fun UiGraph.createSharedAuthViewModel(): SharedAuthViewModel =
    SharedAuthViewModel(
        repository = authRepository,
        devicesRepository = devicesRepository,
        webAuthLauncher = webAuthLauncher,
        networkMonitor = networkMonitor,
        biometricGate = biometricGate,
        biometricPreferences = biometricPreferences,
        apiEndpointResolver = apiEndpointResolver,
        appConfig = appConfig,
        externalUrlOpener = externalUrlOpener,
        workingSetRepository = workingSetRepository,
        entitlementRefresh = entitlementRefresh,
    )

/** Builds a fresh [SharedMainViewModel] from the app graph. */
public fun UiGraph.createSharedMainViewModel(): SharedMainViewModel =
    SharedMainViewModel(
        mapManager = mapAnimationManager,
        vpnController = vpnController,
        serverRepository = serverRepository,
        geolocationRepository = geolocationRepository,
        devicesRepository = devicesRepository,
        workingSetRepository = workingSetRepository,
        subscriptionSource = subscriptionSource,
    )
