/*
 * Hosts a themed map: it loads a style JSON for the current theme, composes the canvas surface
 * once a style exists, and keeps the NativeMapAdapter that the surface reports. That adapter backs
 * a MapContentController, which handles the country fill, availability dots, halo and user marker,
 * and a CameraTargetTracker that every camera move shares, so each move's duration is scaled from
 * the previous target. The side-effect composables react to MapUiState fields: while connected or
 * connecting, the camera and decorations follow the selected server or the multi-hop exit country,
 * and otherwise they follow the user's home country. Hit testing and camera control are handed out
 * through callbacks and withdrawn with null when the adapter goes away, and disposal cleans up the
 * controller and releases the adapter.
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
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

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
 * Last-resort camera position, used when neither a country center nor raw coordinates are
 * available.
 */
private val FALLBACK_MOSCOW: Pair<Double, Double> = 55.7558 to 37.6176
/**
 * Camera duration used under reduced motion in place of a travel-scaled duration.
 */
private const val INSTANT_CAMERA_MS = 1

/**
 * Both callbacks receive a fresh object whenever the adapter changes and receive null when it is
 * disposed, so callers must not hold the old instances.
 */
@Composable
internal fun ThemedMapContent(
    state: MapUiState,
    modifier: Modifier,
    onHitTesterReady: (MapHitTester?) -> Unit,
    onCameraControlReady: (MapCameraControl?) -> Unit
) {
    // Shared map host: style load, camera binding and feature management for the map decorations.

    // Load style based on theme
    var styleJson by remember { mutableStateOf<String?>(null) }

    // Keyed on the theme, so this reruns when it changes. Until the first load finishes, no surface
    // is composed and the overlay alone fills the box.
    LaunchedEffect(state.isDarkTheme) { // Load style for the current theme
        styleJson = MapStyleProvider.loadStyleJson(state.isDarkTheme)
    }

    // Stays null until CanvasMapSurface calls onAdapterReady, and that null is what keeps the
    // loading overlay visible.
    var adapter by remember { mutableStateOf<NativeMapAdapter?>(null) }
    // Keyed on the adapter, so a new adapter gets a new controller, and the controller is null
    // while no adapter exists.
    val contentController = remember(adapter) { adapter?.let { MapContentController(it) } }
    // The tracker picks travel-scaled camera durations and collapses them under reduced motion.
    val reducedMotion = LocalReducedMotion.current
    // A new tracker starts with no last target, so the first move after the adapter or the
    // reduced-motion setting changes uses the default duration in animateToCountryTarget.
    val cameraTracker = remember(adapter, reducedMotion) { CameraTargetTracker(reducedMotion) }

    // Initial camera position (computed once per data change)
    val initialCamera = rememberInitialCamera(state)

    // The overlay is composed after the surface, so it draws on top until the adapter is ready.
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The delegated styleJson cannot be smart-cast, hence the non-null assertion inside.
        if (styleJson != null) {
            CanvasMapSurface(
                modifier = Modifier.fillMaxSize(),
                styleJson = styleJson!!,
                initialCamera = initialCamera,
                isCurrentPage = state.isCurrentPage,
                canPan = state.isExpanded,
                onAdapterReady = { adapter = it }
            )
        }
        // The overlay hides only once an adapter exists, not as soon as the style is loaded.
        MapLoadingOverlay(
            isVisible = adapter == null,
            isDarkTheme = state.isDarkTheme,
            reducedMotion = reducedMotion
        )
    }

    // Sync padding when it changes dynamically
    MapPaddingEffect(adapter, state.topPaddingPx)

    // Operational side effects
    CountryFillEffect(state, contentController)
    // Each effect below tolerates a null controller or adapter and does its work again once they
    // become available, because both are among its keys.
    AvailableCountriesDotsEffect(state, contentController)
    ActiveDotHaloEffect(state, contentController)
    HitTesterEffect(adapter, onHitTesterReady)
    CameraControlEffect(state, adapter, cameraTracker, onCameraControlReady)
    BackgroundTapReturnEffect(state, adapter, contentController, cameraTracker)
    UserMarkerEffect(state, contentController)
    UserMarkerPulseEffect(contentController, state.isCurrentPage)
    CameraAnimationEffect(state, adapter, cameraTracker)
    MultiHopCameraEffect(state, adapter, cameraTracker)
    UserLocationCameraEffect(state, adapter, cameraTracker)
    // Composed last, so its disposal releases what the effects above were using.
    MapCleanupEffect(adapter, contentController)
}

@Composable
private fun MapLoadingOverlay(
    isVisible: Boolean,
    isDarkTheme: Boolean,
    reducedMotion: Boolean
) {
    // The overlay colour switches with the theme and fades out over 200 ms, scaled by fadeSpec
    // under reduced motion.
    val overlayColor = if (isDarkTheme) Color(0xFF0B0B0D) else Color.White
    AnimatedVisibility(
        visible = isVisible,
        exit = fadeOut(animationSpec = fadeSpec(200, reducedMotion, AnimationConstants.Easings.Out))
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(overlayColor)
        )
    }
}

/**
 * The branch order gives the camera its precedence: the multi-hop exit country wins while the VPN
 * is active, then the selected server, then the user's home, then the fallback pair.
 */
@Composable
private fun rememberInitialCamera(state: MapUiState): InitialMapCamera {
    val isConnected = state.isConnected
    val isConnecting = state.isConnecting
    val selectedServer = state.selectedServer
    val multiHopExitCountry = state.multiHopExitCountry
    val userLocation = state.userLocation

    // Recomputed only when one of these five values changes; the camera target relies on nothing
    // else from state.
    return remember(isConnected, isConnecting, selectedServer, multiHopExitCountry, userLocation) {
        val isVpnActive = isConnected || isConnecting
        val (pos, country) = when {
            // If the exit country has no known center, the camera goes to the fallback pair, yet
            // the zoom still comes from the exit country code.
            isVpnActive && multiHopExitCountry != null -> {
                val center = RegionalFallbackCoordinates.getCountryCenter(multiHopExitCountry)
                    ?: FALLBACK_MOSCOW
                center to multiHopExitCountry
            }

            // Here a missing country center falls back to the server's own lat and lon rather than
            // to the fallback pair.
            isVpnActive && selectedServer != null -> {
                val center =
                    RegionalFallbackCoordinates.getCountryCenter(selectedServer.countryCode)
                        ?: (selectedServer.lat to selectedServer.lon)
                center to selectedServer.countryCode
            }

            userLocation != null -> {
                userHomePosition(userLocation) to userLocation.countryCode
            }

            else -> {
                // Fallback: Moscow, Russia
                FALLBACK_MOSCOW to null
            }
        }
        // For example, an active VPN with multi-hop exit "DE" gives the center of DE and
        // zoomForCountry("DE"), while the final branch passes a null country to the zoom policy.
        InitialMapCamera(
            lat = pos.first,
            lon = pos.second,
            zoom = MapCameraPolicy.zoomForCountry(country)
        )
    }
}

/**
 * Coordinates are used only when both are present; a country code with no center and a lat of 10
 * and a lon of 20 gives the pair (10, 20).
 */
private fun userHomePosition(userLocation: GeolocationInfo): Pair<Double, Double> {
    // Prefer the country center over the exact coordinates
    val center = RegionalFallbackCoordinates.getCountryCenter(userLocation.countryCode)
    val lat = userLocation.lat
    val lon = userLocation.lon

    return when {
        center != null -> center
        lat != null && lon != null -> lat to lon
        else -> FALLBACK_MOSCOW
    }
}

@Composable
private fun MapPaddingEffect(
    adapter: NativeMapAdapter?,
    topPaddingPx: Int
) {
    // Returning before SideEffect means no padding is pushed until the adapter exists.
    if (adapter == null) return
    // SideEffect runs after every successful recomposition of this function, so the padding is
    // pushed again each time, not only when topPaddingPx changes.
    SideEffect {
        adapter.setTopPadding(topPaddingPx)
    }
}

@Composable
private fun CountryFillEffect(
    state: MapUiState,
    contentController: MapContentController?
) {
    // The keys cover every input that countryToFill reads, so the block's captured state is never
    // stale for that calculation.
    LaunchedEffect(
        contentController,
        state.selectedServer,
        state.isConnected,
        state.isConnecting,
        state.multiHopExitCountry,
        state.userLocation?.countryCode
    ) {
        val countryToFill = countryToFill(state)
        // A null country is still passed on, so the controller receives it when nothing should be
        // filled.
        contentController?.updateSelectedCountryFill(countryToFill)
    }
}

/**
 * The multi-hop code is uppercased and the server code is passed unchanged; for example,
 * connecting with exit "fr" fills "FR".
 */
private fun countryToFill(state: MapUiState): String? {
    val isVpnActive = state.isConnected || state.isConnecting
    return when {
        isVpnActive && state.multiHopExitCountry != null -> {
            // The null check on the line above allows the smart cast here.
            state.multiHopExitCountry.uppercase()
        }

        isVpnActive -> {
            // While the VPN is active with no selected server, this yields null and the user's
            // home country is not filled.
            state.selectedServer?.countryCode
        }

        else -> {
            // userLocation drives the home-country outline, gated by isConnected/isConnecting.
            state.userLocation?.countryCode
        }
    }
}

@Composable
private fun AvailableCountriesDotsEffect(
    state: MapUiState,
    contentController: MapContentController?
) {
    LaunchedEffect(
        state.availableCountries,
        state.isDarkTheme,
        state.connectedCountryCode,
        contentController
    ) {
        // The dots are redrawn whenever the list, the theme or the connected country changes, and
        // also when a new controller appears.
        contentController?.updateAvailableCountriesDots(
            state.availableCountries,
            state.isDarkTheme,
            state.connectedCountryCode
        )
    }
}

@Composable
private fun ActiveDotHaloEffect(
    state: MapUiState,
    contentController: MapContentController?
) {
    // Show the halo at the active target country.
    val targetCountryCode = state.activeTargetCountryCode

    LaunchedEffect(targetCountryCode, contentController) {
        // Called with a null code as well, so the controller decides what a missing target means.
        contentController?.showHaloAtCountry(targetCountryCode)
    }
}

@Composable
private fun HitTesterEffect(
    adapter: NativeMapAdapter?,
    onHitTesterReady: (MapHitTester?) -> Unit
) {
    // rememberUpdatedState lets the caller pass a new lambda without restarting the effect and
    // rebuilding the tester.
    val currentOnHitTesterReady by rememberUpdatedState(onHitTesterReady)
    DisposableEffect(adapter) {
        val tester = adapter?.let { AdapterHitTester(it) }
        // Reports null when no adapter exists yet; onDispose reports null before the next
        // adapter's tester is reported.
        currentOnHitTesterReady(tester)
        onDispose {
            currentOnHitTesterReady(null)
        }
    }
}

@Composable
private fun CameraControlEffect(
    state: MapUiState,
    adapter: NativeMapAdapter?,
    cameraTracker: CameraTargetTracker,
    onCameraControlReady: (MapCameraControl?) -> Unit
) {
    val currentOnCameraControlReady by rememberUpdatedState(onCameraControlReady)
    // The home-return lambda below reads this at call time, so it sees the connection state of the
    // moment, not the state at the time the control was built.
    val currentState by rememberUpdatedState(state)
    // Keyed on the tracker as well, so a reduced-motion change rebuilds the control with the new
    // tracker.
    DisposableEffect(adapter, cameraTracker) {
        val control = adapter?.let { boundAdapter ->
            // When idle, the camera control can send the camera back to the user's home.
            AdapterCameraControl(boundAdapter, cameraTracker) {
                if (!currentState.isConnected && !currentState.isConnecting) {
                    returnCameraToUserHome(boundAdapter, currentState.userLocation, cameraTracker)
                }
            }
        }
        // Called with null while there is no adapter, which tells the caller that camera control
        // is unavailable.
        currentOnCameraControlReady(control)
        onDispose {
            currentOnCameraControlReady(null)
        }
    }
}

@Composable
private fun BackgroundTapReturnEffect(
    state: MapUiState,
    adapter: NativeMapAdapter?,
    contentController: MapContentController?,
    cameraTracker: CameraTargetTracker
) {
    val currentState by rememberUpdatedState(state)
    // The adapter is read at tap time through this holder, because the effect is not keyed on it.
    val currentAdapter by rememberUpdatedState(adapter)
    // The controller is recreated whenever the adapter changes, so in practice the handler is
    // reinstalled for each adapter.
    DisposableEffect(contentController, cameraTracker) {
        // A background tap while disconnected returns the camera to the user's home.
        if (contentController != null) {
            contentController.onBackgroundTap = {
                if (!currentState.isConnected && !currentState.isConnecting) {
                    val adp = currentAdapter
                    if (adp != null) {
                        returnCameraToUserHome(adp, currentState.userLocation, cameraTracker)
                    }
                }
            }
        }
        // The handler is cleared so that a retired controller holds no callback capturing this
        // composition's state.
        onDispose {
            if (contentController != null) {
                contentController.onBackgroundTap = null
            }
        }
    }
}

/**
 * Does nothing when the location is null or when it has neither a country center nor both
 * coordinates, so the camera stays where it is.
 */
private fun returnCameraToUserHome(
    adapter: NativeMapAdapter,
    location: GeolocationInfo?,
    cameraTracker: CameraTargetTracker
) {
    val center = location?.let { RegionalFallbackCoordinates.getCountryCenter(it.countryCode) }
    val lat = location?.lat
    val lon = location?.lon
    // A center always wins over raw coordinates, matching userHomePosition but without the
    // fallback pair.
    val pos = center ?: if (lat != null && lon != null) lat to lon else return
    animateToCountryTarget(adapter, pos.first, pos.second, location?.countryCode, cameraTracker)
}

@Composable
private fun UserMarkerEffect(
    state: MapUiState,
    contentController: MapContentController?
) {
    // Unlike the fill, lat and lon are keys too, so moving within the same country still updates
    // the marker.
    LaunchedEffect(
        state.isConnected,
        state.isConnecting,
        state.selectedServer,
        state.multiHopExitCountry,
        state.userLocation?.countryCode,
        state.userLocation?.lat,
        state.userLocation?.lon,
        contentController
    ) {
        val controller = contentController ?: return@LaunchedEffect
        val multiHopExit = state.multiHopExitCountry
        val selectedServer = state.selectedServer
        val userLocation = state.userLocation

        // Only isConnected, not isConnecting, selects the first two branches, so while connecting
        // the marker follows userLocation.
        when {
            // Multi-hop exit country present: position avatar at exit country centroid
            state.isConnected && multiHopExit != null -> {
                createUserMarkerAtCountry(controller, multiHopExit, state.isDarkTheme, true)
            }
            // Connected with server selection
            state.isConnected && selectedServer != null -> {
                // An existing marker is moved rather than re-added; creating a new one happens
                // only when none exists.
                val markerExistsAlready = controller.hasUserLocationMarker()

                if (markerExistsAlready) {
                    controller.moveUserLocationToServer(selectedServer, state.isDarkTheme, true)
                } else {
                    createUserMarkerAtCountry(controller, selectedServer.countryCode, state.isDarkTheme, true)
                }
            }
            // Disconnected: show user home location marker
            userLocation != null -> {
                createUserMarkerAtUserLocation(controller, userLocation, state.isDarkTheme)
            }
            // No location available: remove any existing marker
            else -> {
                controller.removeUserLocationMarker()
            }
        }
    }
}

// Drives the user-location marker pulse every frame while the page is active and resumed;
// under reduced motion the marker is put at rest instead.
@Composable
private fun UserMarkerPulseEffect(
    contentController: MapContentController?,
    isCurrentPage: Boolean
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    val reduced = LocalReducedMotion.current
    val active = isCurrentPage && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Read during composition, so the pulse effect restarts when a later recomposition observes
    // the marker appearing or disappearing.
    val hasMarker = contentController?.hasUserLocationMarker() ?: false

    LaunchedEffect(contentController, active, reduced, hasMarker) {
        // The loop runs only when all three conditions hold, and changing any key cancels it.
        if (contentController == null || !active || !hasMarker) return@LaunchedEffect
        if (reduced) {
            contentController.applyUserMarkerRest()
            return@LaunchedEffect
        }
        // Runs until the effect is cancelled; withFrameNanos ties each pulse update to a frame.
        while (true) {
            withFrameNanos { contentController.applyUserMarkerPulse(decorationElapsedMs()) }
            awaitNextDecorationTick()
        }
    }
}

// Helper functions

private fun createUserMarkerAtCountry(
    controller: MapContentController,
    countryCode: String,
    isDarkTheme: Boolean,
    isConnected: Boolean
) {
    // A country without a known center puts the marker at zero latitude and longitude.
    val center = RegionalFallbackCoordinates.getCountryCenter(countryCode)
    controller.addUserLocationMarker(
        lat = center?.first ?: 0.0,
        lon = center?.second ?: 0.0,
        isDarkTheme = isDarkTheme,
        isProtected = isConnected
    )
}

private fun createUserMarkerAtUserLocation(
    controller: MapContentController,
    userLocation: GeolocationInfo,
    isDarkTheme: Boolean
) {
    val center = RegionalFallbackCoordinates.getCountryCenter(userLocation.countryCode)
    // The precedence is country center, then the user's coordinate, then zero, applied to each
    // axis separately.
    val lat = center?.first ?: userLocation.lat ?: 0.0
    val lon = center?.second ?: userLocation.lon ?: 0.0
    controller.addUserLocationMarker(
        lat = lat,
        lon = lon,
        isDarkTheme = isDarkTheme,
        isProtected = false
    )
}

@Composable
private fun CameraAnimationEffect(
    state: MapUiState,
    adapter: NativeMapAdapter?,
    cameraTracker: CameraTargetTracker
) {
    // Only these two keys restart the block, so other state changes do not move the camera here.
    LaunchedEffect(state.mapAnimationState, adapter) {
        val boundAdapter = adapter ?: return@LaunchedEffect

        // Extract target server from animation state
        val targetServer = when (val state = state.mapAnimationState) {
            is MapAnimationState.AnimatingToServer -> state.targetServer
            is MapAnimationState.AtServer -> state.connectedServer
            else -> null
        }

        // Any other animation state leaves the camera where it is.
        if (targetServer == null) return@LaunchedEffect

        // Get server coordinates (prefer the country center)
        val center = RegionalFallbackCoordinates.getCountryCenter(targetServer.countryCode)
        // For example, a server whose country has no center uses the server's own lat and lon.
        val lat = center?.first ?: targetServer.lat
        val lon = center?.second ?: targetServer.lon

        animateToCountryTarget(boundAdapter, lat, lon, targetServer.countryCode, cameraTracker)
    }
}

/**
 * Every camera move in this file goes through here, so the tracker always holds the most recent
 * requested target.
 */
private fun animateToCountryTarget(
    adapter: NativeMapAdapter,
    lat: Double,
    lon: Double,
    countryCode: String?,
    tracker: CameraTargetTracker
) {
    val prev = tracker.last
    // A reduced-motion tracker always gives 1 ms; otherwise the first move after the tracker is
    // created takes 700 ms, and later moves are scaled by the degree distance from the previous
    // target.
    val durationMs = when {
        tracker.reducedMotion -> INSTANT_CAMERA_MS
        prev != null -> MapCameraPolicy.adaptiveDurationFor(
            GeoMathUtils.calculateDistanceDegrees(prev.first, prev.second, lat, lon)
        )

        else -> 700
    }
    adapter.animateCamera(lat, lon, MapCameraPolicy.zoomForCountry(countryCode), durationMs)
    // The target is recorded as soon as the move is requested, so the next duration is measured
    // from here even if this animation is cut short.
    tracker.last = lat to lon
}

@Composable
private fun MultiHopCameraEffect(
    state: MapUiState,
    adapter: NativeMapAdapter?,
    cameraTracker: CameraTargetTracker
) {
    // This can fire alongside CameraAnimationEffect on the same connection, and both go through
    // animateToCountryTarget.
    LaunchedEffect(
        state.multiHopExitCountry,
        state.isConnected,
        adapter
    ) {
        val boundAdapter = adapter ?: return@LaunchedEffect
        val exitCountry = state.multiHopExitCountry ?: return@LaunchedEffect
        if (!state.isConnected) return@LaunchedEffect

        // An exit country with no known center is skipped entirely, with no fallback to raw
        // coordinates or to the fallback pair.
        val center = RegionalFallbackCoordinates.getCountryCenter(exitCountry)
            ?: return@LaunchedEffect

        animateToCountryTarget(boundAdapter, center.first, center.second, exitCountry, cameraTracker)
    }
}

@Composable
private fun UserLocationCameraEffect(
    state: MapUiState,
    adapter: NativeMapAdapter?,
    cameraTracker: CameraTargetTracker
) {
    // lat and lon are not keys, so a new coordinate in the same country does not move the camera.
    LaunchedEffect(state.userLocation?.countryCode, state.isConnected, state.isConnecting, adapter) {
        // userLocation drives the home-country camera here.
        val boundAdapter = adapter ?: return@LaunchedEffect
        val userLocation = state.userLocation ?: return@LaunchedEffect

        // Only animate when idle (not connected or connecting)
        if (!state.isConnected && !state.isConnecting) {
            val countryCode = userLocation.countryCode
            val center = RegionalFallbackCoordinates.getCountryCenter(countryCode)
            val lat = userLocation.lat
            val lon = userLocation.lon
            // Leaves the effect without moving the camera when there is neither a center nor both
            // coordinates.
            val pos = center ?: if (lat != null && lon != null) lat to lon else return@LaunchedEffect

            animateToCountryTarget(boundAdapter, pos.first, pos.second, countryCode, cameraTracker)
        }
    }
}

@Composable
private fun MapCleanupEffect(
    adapter: NativeMapAdapter?,
    contentController: MapContentController?
) {
    // When either key changes, disposal cleans the previous controller and releases the previous
    // adapter, and leaving composition does the same.
    DisposableEffect(adapter, contentController) {
        onDispose {
            // The controller is cleaned before the adapter it wraps is released.
            contentController?.cleanup()
            adapter?.release()
        }
    }
}
