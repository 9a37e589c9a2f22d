/*
 * Hosts an interactive map in Compose and drives it from MapUiState. The style JSON is loaded
 * once, then the canvas surface is composed; it reports a NativeMapAdapter, and an opaque overlay
 * covers the map until that adapter arrives. The adapter keys a MapContentController and a
 * CameraTargetTracker, and a row of effects, each keyed on a slice of the state, pushes country
 * fill, dots, halo, the user marker and camera moves through them. Every camera move goes through
 * animateToCountryTarget, which reads and rewrites tracker.last so that a move's duration depends
 * on its distance from the previous target. A hit tester and a camera control are handed to the
 * caller while an adapter exists, reset to null on disposal, and the adapter is released when it
 * changes or leaves composition.
 */
package com.brivofen.ui.map

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.brivofen.data.geolocation.GeolocationInfo
import com.brivofen.data.models.RegionalFallbackCoordinates
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.map.adapter.InitialMapCamera
import com.brivofen.ui.map.adapter.NativeMapAdapter
import com.brivofen.ui.map.canvas.CanvasMapSurface
import com.brivofen.util.GeoMathUtils

/**
 * Center used when no country center or usable lat/lon resolves, and when there is no VPN route
 * and no user location at all.
 */
private val FALLBACK_MOSCOW = 55.7558 to 37.6176
// Reduced-motion / instant camera move duration, in ms.
private const val INSTANT_CAMERA_MS = 1

/**
 * Shared map host: renders the themed map once its style has loaded and drives
 * markers, country fills and the camera from [state].
 */
@Composable
fun ThemedMapContent(
    state: MapUiState,
    modifier: Modifier,
    onHitTesterReady: (MapHitTester?) -> Unit,
    onCameraControlReady: (MapCameraControl?) -> Unit
) {
    // The effect is keyed on Unit, so the style loads once per entry into composition, and a later
    // change of state.isDarkTheme does not reload it.
    var styleJson by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        styleJson = MapStyleProvider.loadStyleJson(state.isDarkTheme)
    }
    val reducedMotion = LocalReducedMotion.current
    var adapter by remember { mutableStateOf<NativeMapAdapter?>(null) }
    // Rebuilt whenever the adapter instance changes and null until the first adapter arrives, so
    // the controller-based effects below do nothing before then.
    val mapContentController = remember(adapter) { adapter?.let { MapContentController(it) } }
    // A fresh tracker per adapter or reduced-motion setting, so the distance history and the
    // instant-move flag never carry over from an older adapter.
    val cameraTracker = remember(adapter, reducedMotion) { CameraTargetTracker(reducedMotion) }
    val initialCamera = rememberInitialCamera(state)
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The surface is composed only after the style has loaded; its onAdapterReady sets the
        // adapter, which restarts every effect keyed on it.
        styleJson?.let { loadedStyle ->
            CanvasMapSurface(
                modifier = Modifier.fillMaxSize(),
                styleJson = loadedStyle,
                initialCamera = initialCamera,
                isVisible = state.isCurrentPage,
                isExpanded = state.isExpanded,
                onAdapterReady = { adapter = it }
            )
        }
        // Declared after the surface inside the Box, so it draws on top of the map and hides it
        // until an adapter exists.
        MapLoadingOverlay(visible = adapter == null, isDarkTheme = state.isDarkTheme, reducedMotion = reducedMotion)
    }
    // Each effect below copes with a null adapter or controller: it returns early, uses a safe
    // call, or reports null to the caller.
    MapPaddingEffect(adapter, state.topPaddingPx)
    CountryFillEffect(state, mapContentController)
    AvailableCountriesDotsEffect(state, mapContentController)
    ActiveDotHaloEffect(state, mapContentController)
    HitTesterEffect(adapter, onHitTesterReady)
    CameraControlEffect(state, adapter, cameraTracker, onCameraControlReady)
    BackgroundTapReturnEffect(state, adapter, mapContentController, cameraTracker)
    UserMarkerEffect(state, mapContentController)
    CameraAnimationEffect(state, adapter, cameraTracker)
    MultiHopCameraEffect(state, adapter, cameraTracker)
    UserLocationCameraEffect(state, adapter, cameraTracker)
    MapCleanupEffect(adapter, mapContentController)
}

@Composable
private fun MapLoadingOverlay(visible: Boolean, isDarkTheme: Boolean, reducedMotion: Boolean) {
    // Covers the map until the adapter is ready, then fades out over 200 ms.
    val surface = if (isDarkTheme) Color(0xFF0B0B0D) else Color(0xFFFFFFFF)
    // Only an exit transition is given, and visible starts true, so the cover shows at once and
    // only its removal animates; fadeSpec receives the reduced-motion flag.
    AnimatedVisibility(
        visible = visible,
        exit = fadeOut(
            animationSpec = fadeSpec(200, reducedMotion, AnimationConstants.Easings.out),
            targetAlpha = 0f
        )
    ) {
        Box(modifier = Modifier.fillMaxSize().background(surface))
    }
}

/**
 * Picks the first camera by priority: an active multi-hop exit country, then an active selected
 * server, then the user's location, then the fallback center.
 */
@Composable
private fun rememberInitialCamera(state: MapUiState): InitialMapCamera {
    val isVpnActive = state.isConnected || state.isConnecting
    val server = state.selectedServer
    val exitCountry = state.multiHopExitCountry
    val userLoc = state.userLocation
    // isDarkTheme is not a key, so a theme change alone keeps the remembered camera.
    return remember(state.isConnected, state.isConnecting, server, exitCountry, userLoc) {
        val (center, countryCode) = when {
            // With an active route to exit "DE" and no known center for it, the camera starts at
            // FALLBACK_MOSCOW but keeps "DE" for the zoom.
            isVpnActive && exitCountry != null ->
                (RegionalFallbackCoordinates.getCountryCenter(exitCountry) ?: FALLBACK_MOSCOW) to exitCountry
            // Here the server's own coordinates are used only when its country has no known
            // center.
            isVpnActive && server != null ->
                (RegionalFallbackCoordinates.getCountryCenter(server.countryCode) ?: (server.lat to server.lon)) to server.countryCode
            userLoc != null ->
                userHomePosition(userLoc) to userLoc.countryCode
            else -> FALLBACK_MOSCOW to null
        }
        // The zoom comes from the chosen country code, which is null only in the final fallback
        // case.
        InitialMapCamera(center.first, center.second, MapCameraPolicy.zoomForCountry(countryCode))
    }
}

/**
 * The country center wins over the raw coordinates; the raw pair is used only when both lat and
 * lon are present.
 */
private fun userHomePosition(userLoc: GeolocationInfo): Pair<Double, Double> {
    val center = RegionalFallbackCoordinates.getCountryCenter(userLoc.countryCode)
    val lat = userLoc.lat
    val lon = userLoc.lon
    return center ?: if (lat != null && lon != null) lat to lon else FALLBACK_MOSCOW
}

/**
 * Picks the country to highlight by the same priority as the initial camera, returning null when
 * nothing applies.
 */
private fun countryToFill(state: MapUiState): String? {
    val isVpnActive = state.isConnected || state.isConnecting
    return when {
        // Only the multi-hop exit code is uppercased here; the other two codes are passed through
        // unchanged.
        isVpnActive && state.multiHopExitCountry != null -> state.multiHopExitCountry!!.uppercase()
        isVpnActive -> state.selectedServer?.countryCode
        else -> state.userLocation?.countryCode
    }
}

/**
 * Shared path for every camera move, so all moves use the same timing rule and keep tracker.last
 * current.
 */
private fun animateToCountryTarget(
    adapter: NativeMapAdapter,
    lat: Double, lon: Double, countryCode: String?,
    tracker: CameraTargetTracker
) {
    val last = tracker.last
    // Reduced motion gives a 1 ms move, a first move with no previous target takes 700 ms, and
    // otherwise the duration comes from the degree distance between the previous target and the
    // new one.
    val durationMs = when {
        tracker.reducedMotion -> INSTANT_CAMERA_MS
        last != null -> MapCameraPolicy.adaptiveDurationFor(
            GeoMathUtils.calculateDistanceDegrees(last.first, last.second, lat, lon)
        )
        else -> 700
    }
    adapter.animateCamera(lat, lon, MapCameraPolicy.zoomForCountry(countryCode), durationMs)
    // Stores the requested target rather than the camera's actual position, so the next duration
    // is measured from here even if this animation is interrupted.
    tracker.last = lat to lon
}

@Composable
private fun MapPaddingEffect(adapter: NativeMapAdapter?, topPaddingPx: Int) {
    if (adapter == null) return
    // SideEffect runs after every successful recomposition, so the current padding is reapplied
    // each time and stays in step with the state.
    SideEffect { adapter.setTopPadding(topPaddingPx) }
}

@Composable
private fun CountryFillEffect(state: MapUiState, controller: MapContentController?) {
    // Reruns whenever any input to countryToFill changes, including the controller appearing, so
    // the fill matches the current route or home country.
    LaunchedEffect(controller, state.selectedServer, state.isConnected, state.isConnecting, state.multiHopExitCountry, state.userLocation?.countryCode) {
        controller?.updateSelectedCountryFill(countryToFill(state))
    }
}

@Composable
private fun AvailableCountriesDotsEffect(state: MapUiState, controller: MapContentController?) {
    // Redraws the dots when the list, the theme or the connected country changes.
    LaunchedEffect(state.availableCountries, state.isDarkTheme, state.connectedCountryCode, controller) {
        controller?.updateAvailableCountriesDots(state.availableCountries, state.isDarkTheme, state.connectedCountryCode)
    }
}

@Composable
private fun ActiveDotHaloEffect(state: MapUiState, controller: MapContentController?) {
    // A null target code is passed straight to the controller.
    LaunchedEffect(state.activeTargetCountryCode, controller) {
        controller?.showHaloAtCountry(state.activeTargetCountryCode)
    }
}

@Composable
private fun HitTesterEffect(adapter: NativeMapAdapter?, onHitTesterReady: (MapHitTester?) -> Unit) {
    // Holding the latest callback lets the caller pass a new lambda without restarting the effect,
    // while reports still reach the current callback.
    val callback = rememberUpdatedState(onHitTesterReady)
    DisposableEffect(adapter) {
        val hitTester = adapter?.let { AdapterHitTester(it) }
        callback.value(hitTester)
        // Reset to null on disposal, so the caller does not keep a hit tester bound to a released
        // adapter.
        onDispose { callback.value(null) }
    }
}

@Composable
private fun CameraControlEffect(
    state: MapUiState,
    adapter: NativeMapAdapter?,
    tracker: CameraTargetTracker,
    onCameraControlReady: (MapCameraControl?) -> Unit
) {
    val callback = rememberUpdatedState(onCameraControlReady)
    // Read the latest VPN/location state at call time so a return-home request
    // never pulls an active-route camera back to the home country.
    val latestState = rememberUpdatedState(state)
    // A new adapter or tracker builds a new control and disposes the old one, which reports null
    // first.
    DisposableEffect(adapter, tracker) {
        val cameraControl = adapter?.let { a ->
            AdapterCameraControl(a, tracker) {
                val latest = latestState.value
                // A return-home request is ignored while connected or connecting.
                if (!latest.isConnected && !latest.isConnecting) {
                    returnCameraToUserHome(a, latest.userLocation, tracker)
                }
            }
        }
        callback.value(cameraControl)
        onDispose { callback.value(null) }
    }
}

/**
 * A tap on the empty map while idle eases the camera back to the detected
 * user-home country, with the same adaptive-duration bookkeeping the
 * state-driven moves use.
 */
@Composable
private fun BackgroundTapReturnEffect(
    state: MapUiState,
    adapter: NativeMapAdapter?,
    controller: MapContentController?,
    tracker: CameraTargetTracker
) {
    // The tap handler reads the current state and adapter at tap time.
    val latestState = rememberUpdatedState(state)
    val latestAdapter = rememberUpdatedState(adapter)
    // Keyed on the controller rather than the adapter; the adapter is read at tap time through
    // latestAdapter.
    DisposableEffect(controller, tracker) {
        val handlerController = controller
        controller?.setOnBackgroundTap {
            val currentState = latestState.value
            val currentAdapter = latestAdapter.value
            val isVpnActive = currentState.isConnected || currentState.isConnecting
            if (currentAdapter != null && !isVpnActive) {
                returnCameraToUserHome(
                    currentAdapter,
                    currentState.userLocation,
                    tracker
                )
            }
        }
        // Removes the handler from the same controller it was installed on.
        onDispose { handlerController?.setOnBackgroundTap(null) }
    }
}

/** Eases the camera back to the detected user-home country (used on idle). */
private fun returnCameraToUserHome(
    adapter: NativeMapAdapter,
    userLocation: GeolocationInfo?,
    tracker: CameraTargetTracker
) {
    // No location means no move; with no country center, both lat and lon must be present or the
    // function returns without moving.
    val location = userLocation ?: return
    val center = RegionalFallbackCoordinates.getCountryCenter(location.countryCode)
        ?: ((location.lat ?: return) to (location.lon ?: return))
    animateToCountryTarget(adapter, center.first, center.second, location.countryCode, tracker)
}

@Composable
private fun UserMarkerEffect(state: MapUiState, controller: MapContentController?) {
    // isDarkTheme is not a key, so a theme change alone does not redraw the marker until another
    // key changes.
    LaunchedEffect(state.isConnected, state.isConnecting, state.selectedServer, state.multiHopExitCountry, state.userLocation?.countryCode, state.userLocation?.lat, state.userLocation?.lon, controller) {
        if (controller == null) return@LaunchedEffect
        val exit = state.multiHopExitCountry
        val server = state.selectedServer
        val loc = state.userLocation
        when {
            // Only isConnected is checked here, so while still connecting the marker stays on the
            // user's home position.
            state.isConnected && exit != null -> createUserMarkerAtCountry(controller, exit, state.isDarkTheme, isConnected = true)
            state.isConnected && server != null -> {
                // An existing marker is moved to the server; otherwise a new one is created at the
                // server's country center.
                if (controller.hasUserLocationMarker()) controller.moveUserLocationToServer(server, state.isDarkTheme, isConnected = true)
                else createUserMarkerAtCountry(controller, server.countryCode, state.isDarkTheme, isConnected = true)
            }
            loc != null -> {
                val center = RegionalFallbackCoordinates.getCountryCenter(loc.countryCode)
                // The country center takes priority over raw coordinates, and 0.0 is used when
                // neither is known.
                val lat = center?.first ?: loc.lat ?: 0.0
                val lon = center?.second ?: loc.lon ?: 0.0
                controller.addUserLocationMarker(lat, lon, state.isDarkTheme, isConnected = false)
            }
            else -> controller.removeUserLocationMarker()
        }
    }
}

// Places the user marker at the country's center, or at 0,0 when the country is unknown.
private fun createUserMarkerAtCountry(
    controller: MapContentController,
    countryCode: String,
    isDarkTheme: Boolean,
    isConnected: Boolean
) {
    val center = RegionalFallbackCoordinates.getCountryCenter(countryCode)
    controller.addUserLocationMarker(center?.first ?: 0.0, center?.second ?: 0.0, isDarkTheme, isConnected)
}

@Composable
private fun CameraAnimationEffect(state: MapUiState, adapter: NativeMapAdapter?, tracker: CameraTargetTracker) {
    // Restarts on each new animation state; only AnimatingToServer and AtServer move the camera.
    LaunchedEffect(state.mapAnimationState, adapter) {
        val targetAdapter = adapter ?: return@LaunchedEffect
        val server = when (val s = state.mapAnimationState) {
            is MapAnimationState.AnimatingToServer -> s.targetServer
            is MapAnimationState.AtServer -> s.connectedServer
            else -> null
        }
        if (server != null) {
            val rc = RegionalFallbackCoordinates.getCountryCenter(server.countryCode)
            // The server's country center takes priority over the server's own coordinates.
            animateToCountryTarget(targetAdapter, rc?.first ?: server.lat, rc?.second ?: server.lon, server.countryCode, tracker)
        }
    }
}

@Composable
private fun MultiHopCameraEffect(state: MapUiState, adapter: NativeMapAdapter?, tracker: CameraTargetTracker) {
    // Moves only when connected with an exit country whose center is known; there is no coordinate
    // fallback here.
    LaunchedEffect(state.multiHopExitCountry, state.isConnected, adapter) {
        val targetAdapter = adapter ?: return@LaunchedEffect
        val exit = state.multiHopExitCountry ?: return@LaunchedEffect
        if (!state.isConnected) return@LaunchedEffect
        val coords = RegionalFallbackCoordinates.getCountryCenter(exit) ?: return@LaunchedEffect
        animateToCountryTarget(targetAdapter, coords.first, coords.second, exit, tracker)
    }
}

@Composable
private fun UserLocationCameraEffect(state: MapUiState, adapter: NativeMapAdapter?, tracker: CameraTargetTracker) {
    // Keyed on the country code, not lat/lon, so a coordinate change inside the same country does
    // not move the camera.
    LaunchedEffect(state.userLocation?.countryCode, state.isConnected, state.isConnecting, adapter) {
        val targetAdapter = adapter ?: return@LaunchedEffect
        val loc = state.userLocation ?: return@LaunchedEffect
        if (state.isConnected || state.isConnecting) return@LaunchedEffect
        val center = RegionalFallbackCoordinates.getCountryCenter(loc.countryCode)
            ?: ((loc.lat ?: return@LaunchedEffect) to (loc.lon ?: return@LaunchedEffect))
        // Once geolocation resolves, the camera eases to the home country through
        // the shared adaptive animation, which keeps the tracker's bookkeeping
        // current for later moves.
        animateToCountryTarget(targetAdapter, center.first, center.second, loc.countryCode, tracker)
    }
}

@Composable
private fun MapCleanupEffect(adapter: NativeMapAdapter?, controller: MapContentController?) {
    // Runs when the adapter or controller changes or leaves composition; the controller, built on
    // this adapter, is cleaned up before the adapter is released.
    DisposableEffect(adapter, controller) {
        onDispose {
            adapter?.setInputGestureGate(null)
            controller?.cleanup()
            adapter?.release()
        }
    }
}
