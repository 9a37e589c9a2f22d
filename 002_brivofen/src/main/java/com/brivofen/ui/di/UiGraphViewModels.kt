/*
 * Extension functions on UiGraph build the auth and main shared ViewModels from the graph's
 * properties. Each call makes a new ViewModel instance. Both read devicesRepository and
 * workingSetRepository from the same graph properties.
 */
package com.brivofen.ui.di

import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.main.SharedMainViewModel

/**
 * ViewModel factories on [UiGraph]. Each one passes the graph's dependencies
 * straight to the ViewModel constructor.
 */

fun UiGraph.createSharedAuthViewModel(): SharedAuthViewModel = SharedAuthViewModel(
    authRepository = authRepository,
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

/**
 * Every argument is named, so reordering them here cannot send a value to the wrong constructor
 * parameter.
 */
fun UiGraph.createSharedMainViewModel(): SharedMainViewModel = SharedMainViewModel(
    mapAnimationManager = mapAnimationManager,
    vpnController = vpnController,
    serverRepository = serverRepository,
    geolocationRepository = geolocationRepository,
    devicesRepository = devicesRepository,
    workingSetRepository = workingSetRepository,
    subscriptionSource = subscriptionSource,
    whitelistQuota = whitelistQuota,
)
