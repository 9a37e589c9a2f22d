package com.brivofen.ui.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brivofen.data.VpnServer
import com.brivofen.data.models.RegionalFallbackCoordinates
import com.brivofen.ui.map.adapter.CircleStyle
import com.brivofen.ui.map.adapter.LayerPlacement
import com.brivofen.ui.map.adapter.NativeMapAdapter
import com.brivofen.ui.util.UiLog
import kotlinx.serialization.json.JsonObject

/**
 * Drives the map's runtime layers (country dots, selection halo, user marker) through the
 * [NativeMapAdapter].
 */
class MapContentController(private val adapter: NativeMapAdapter) {

    private var lastDotsCodes: List<String> = emptyList()
    private var lastDotsIsDark: Boolean? = null
    private var lastConnectedCode: String? = null
    private var lastHaloCode: String? = null
    private var dotsCreated = false
    private var tapHandlerRegistered = false
    private var hasUserMarker by mutableStateOf(false)

    // Elapsed time of the last pulse frame, replayed when the marker is rebuilt; null at rest.
    private var lastPulseMs: Long? = null

    // Position of the user-location marker; the halo is hidden while it sits on this point.
    private var markerPoint: Pair<Double, Double>? = null

    // Geographic centre of the cursor/connected halo (single source: available-countries-halo-source).
    private var haloPoint: Pair<Double, Double>? = null

    // Invoked when a tap misses every dot.
    var onBackgroundTap: (() -> Unit)? = null

    fun updateSelectedCountryFill(countryCode: String?) {
        if (isDestroyed) return
        UiLog.d("updateSelectedCountryFill called: $countryCode")
        adapter.setFillFilterEquals(
            COUNTRY_FILL_SELECTED_LAYER,
            "ADM0_A3",
            countryCode?.let { CountryCodeMapper.toAlpha3(it) }
        )
    }

    fun updateAvailableCountriesDots(
        countryCodes: List<String>,
        isDarkTheme: Boolean,
        connectedCountryCode: String?
    ) {
        if (isDestroyed) return

        // Lists compare by content, so a new list holding the same codes with the same theme and
        // connected country does not touch the map.
        if (countryCodes == lastDotsCodes &&
            lastDotsIsDark == isDarkTheme &&
            lastConnectedCode == connectedCountryCode
        ) {
            return
        }

        val baseColor = if (isDarkTheme) 0xFF6F9CF5 else 0xFF0254FF
        val connectedColor = if (isDarkTheme) 0xFF2CBB67 else 0xFF0B7643
        val strokeColor = if (isDarkTheme) 0xFFFFFFFF else 0xFF000000

        // The first call builds the sources and layers. Later calls only patch what changed.
        if (!dotsCreated) {
            createDotsLayers(countryCodes, connectedCountryCode, baseColor, connectedColor, strokeColor)
        } else {
            // The dot source is rebuilt only when the codes or the connected country change. A
            // theme switch alone only recolours the existing layers.
            if (countryCodes != lastDotsCodes || connectedCountryCode != lastConnectedCode) {
                adapter.setGeoJsonSource(
                    AVAILABLE_COUNTRIES_SOURCE,
                    buildDotsFeatureCollectionJson(countryCodes, connectedCountryCode)
                )
            }
            if (lastDotsIsDark != isDarkTheme) {
                applyThemeColors(baseColor, connectedColor)
            }
        }

        // These are recorded only after the map was updated, so the next call compares against
        // what is actually drawn.
        lastDotsCodes = countryCodes
        lastDotsIsDark = isDarkTheme
        lastConnectedCode = connectedCountryCode
    }

    private fun createDotsLayers(
        countryCodes: List<String>,
        connectedCountryCode: String?,
        baseColor: Long,
        connectedColor: Long,
        strokeColor: Long
    ) {
        // The source must exist before the circle layers that reference it are added.
        adapter.setGeoJsonSource(
            AVAILABLE_COUNTRIES_SOURCE,
            buildDotsFeatureCollectionJson(countryCodes, connectedCountryCode)
        )

        adapter.addCircleLayer(
            id = AVAILABLE_COUNTRIES_LAYER,
            sourceId = AVAILABLE_COUNTRIES_SOURCE,
            style = CircleStyle(
                radius = MapConstants.DOT_RADIUS,
                color = baseColor,
                opacity = MapConstants.DOT_OPACITY,
                strokeWidth = MapConstants.DOT_STROKE_WIDTH,
                strokeColor = strokeColor,
                strokeOpacity = MapConstants.DOT_STROKE_OPACITY
            ),
            placement = LayerPlacement.Above("countries-label")
        )
        // Data-driven colour: features whose "status" is "connected" take connectedColor and every
        // other feature takes baseColor.
        adapter.setCircleColorByProperty(
            AVAILABLE_COUNTRIES_LAYER,
            "status",
            valueToColor = mapOf("connected" to connectedColor),
            fallback = baseColor
        )

        // Selected-country halo: a faint filled disc drawn below the dots.
        renderHalo()
        // renderHalo above has already written the halo source, so this layer has data from the
        // start. It is placed Below the dot layer, so that layer must already exist.
        adapter.addCircleLayer(
            id = AVAILABLE_COUNTRIES_HALO_LAYER,
            sourceId = AVAILABLE_COUNTRIES_HALO_SOURCE,
            style = CircleStyle(
                radius = MapConstants.HALO_RADIUS,
                color = baseColor,
                opacity = MapConstants.HALO_OPACITY,
                strokeWidth = 0f
            ),
            placement = LayerPlacement.Below(AVAILABLE_COUNTRIES_LAYER)
        )

        ensureTapHandler()
        dotsCreated = true
    }

    private fun buildDotsFeatureCollectionJson(
        countryCodes: List<String>,
        connectedCountryCode: String?
    ): String {
        // Both sides are upper-cased, so matching the connected country ignores case.
        val normalizedConnected = connectedCountryCode?.uppercase()
        val features = mutableListOf<JsonObject>()

        for (code in countryCodes) {
            val normalized = code.uppercase()
            // Codes with no known centre produce no dot, so they cannot be tapped either.
            val center = RegionalFallbackCoordinates.getCountryCenter(normalized) ?: continue
            features.add(
                MapGeoJson.pointFeature(
                    lat = center.first,
                    lon = center.second,
                    props = mapOf(
                        "status" to if (normalized == normalizedConnected) "connected" else "available",
                        "code" to normalized
                    )
                )
            )
        }

        return MapGeoJson.featureCollection(features).toString()
    }

    private fun applyThemeColors(baseColor: Long, connectedColor: Long) {
        adapter.setCircleColorByProperty(
            AVAILABLE_COUNTRIES_LAYER,
            "status",
            valueToColor = mapOf("connected" to connectedColor),
            fallback = baseColor
        )
        // The halo always uses the dot's base colour.
        adapter.setCircleColorByProperty(
            AVAILABLE_COUNTRIES_HALO_LAYER,
            "status",
            valueToColor = emptyMap(),
            fallback = baseColor
        )
    }

    /**
     * Registers the single map-wide tap handler exactly once: it queries the available-dot layer
     * around the touch point and passes the hit dot's code (or null) to [handleTap].
     */
    private fun ensureTapHandler() {
        if (tapHandlerRegistered) return
        // Touches within 44 dp of a dot count as hits, and the dot's "code" property (upper-cased
        // when built) is what reaches handleTap.
        adapter.configureTapQuery(AVAILABLE_COUNTRIES_LAYER, "code", COUNTRY_TAP_PADDING_DP)
        adapter.onTap = { code -> handleTap(code) }
        tapHandlerRegistered = true
        UiLog.d("Dot tap handler registered")
    }

    /**
     * Tap entry: a hit moves the halo onto the dot's country; a miss clears the halo and forwards
     * to [onBackgroundTap]. Taps are ignored while no dots are shown.
     */
    internal fun handleTap(code: String?) {
        // lastDotsCodes is empty before the first dot update and after cleanup, so taps then do
        // nothing.
        if (isDestroyed || lastDotsCodes.isEmpty()) return
        if (code != null) {
            RegionalFallbackCoordinates.getCountryCenter(code)?.let { setHalo(it.first, it.second) }
            lastHaloCode = code // remember the country the user selected
        } else {
            // Off any dot: clear the halo and report a background tap.
            clearHalo()
            lastHaloCode = null
            onBackgroundTap?.invoke()
        }
    }

    /**
     * Moves the selection halo onto [countryCode] without animation, or clears it when the
     * country is null or has no known centre.
     */
    fun showHaloAtCountry(countryCode: String?) {
        if (isDestroyed) return
        val normalized = countryCode?.uppercase()
        // Taps also write lastHaloCode, so asking for the country the user already tapped is a
        // no-op.
        if (normalized == lastHaloCode) return
        val center = normalized?.let { RegionalFallbackCoordinates.getCountryCenter(it) }
        if (center == null) {
            clearHalo()
            lastHaloCode = null
        } else {
            setHalo(center.first, center.second)
            lastHaloCode = normalized
        }
    }

    /** Places the halo at ([lat], [lon]). */
    private fun setHalo(lat: Double, lon: Double) {
        haloPoint = lat to lon
        renderHalo()
    }

    /** Removes the halo geometry. */
    private fun clearHalo() {
        haloPoint = null
        renderHalo()
    }

    /**
     * Writes [haloPoint] to the halo source unless it sits on the user-location marker.
     * Empty if there is no halo or it coincides with the marker.
     */
    private fun renderHalo() {
        if (isDestroyed) return
        // Pair equality compares the exact doubles. Both the halo and a marker moved to a server
        // use the same country-centre lookup, so a halo on the connected country matches and is
        // hidden.
        val point = haloPoint?.takeIf { it != markerPoint }
        adapter.setGeoJsonSource(
            AVAILABLE_COUNTRIES_HALO_SOURCE,
            if (point != null) pointCollectionJson(point.first, point.second) else emptyCollectionJson()
        )
    }

    fun addUserLocationMarker(
        lat: Double,
        lon: Double,
        isDarkTheme: Boolean,
        isProtected: Boolean = false
    ) {
        if (isDestroyed) return

        UiLog.d("Adding user location marker, isProtected=$isProtected")

        // The marker is rebuilt from scratch each time.
        removeUserLocationMarker()

        val color = markerColor(isProtected, isDarkTheme)

        // The source is written before the three layers that read it.
        adapter.setGeoJsonSource(
            USER_LOCATION_MARKER_SOURCE,
            pointCollectionJson(lat, lon)
        )

        // Wide faint outer halo, tighter halo and a small core, all in the same colour.
        adapter.addCircleLayer(
            id = USER_LOCATION_MARKER_OUTER_HALO_LAYER,
            sourceId = USER_LOCATION_MARKER_SOURCE,
            style = CircleStyle(radius = 28f, color = color, opacity = MapConstants.USER_MARKER_OUTER_OPACITY, strokeWidth = 0f),
            placement = LayerPlacement.Top
        )
        // With outer opacity 0.26 this gives 1 − 0.64/0.74 ≈ 0.135. Stacked, 1 − 0.74 × 0.865 ≈
        // 0.36, so the overlap of both halos always shows 0.36.
        adapter.addCircleLayer(
            id = USER_LOCATION_MARKER_HALO_LAYER,
            sourceId = USER_LOCATION_MARKER_SOURCE,
            style = CircleStyle(
                radius = 14f,
                color = color,
                opacity = haloOpacityOver(MapConstants.USER_MARKER_OUTER_OPACITY),
                strokeWidth = 0f
            ),
            placement = LayerPlacement.Top
        )
        adapter.addCircleLayer(
            id = USER_LOCATION_MARKER_CORE_LAYER,
            sourceId = USER_LOCATION_MARKER_SOURCE,
            style = CircleStyle(radius = MapConstants.USER_MARKER_CORE_RADIUS, color = color, strokeWidth = 0f),
            placement = LayerPlacement.Top
        )
        // This is Compose state, so composables reading hasUserLocationMarker() recompose when it
        // flips.
        hasUserMarker = true
        // A halo sitting on this exact position is hidden behind the marker.
        markerPoint = lat to lon
        renderHalo()

        // Replay the current pulse frame on the fresh layers.
        lastPulseMs?.let { applyUserMarkerPulse(it) }
    }

    /** True while a user-location marker is alive. */
    fun hasUserLocationMarker(): Boolean = hasUserMarker

    /**
     * Applies one frame of the 3-second pulse: the inner halo breathes between radius 12 and 16,
     * the outer halo expands from the inner radius to 44 while fading from 0.26 to 0, and the
     * core stays fixed.
     */
    fun applyUserMarkerPulse(elapsedMs: Long) {
        // The frame is stored before the guard, so a marker built later replays the latest frame
        // instead of showing the rest values.
        lastPulseMs = elapsedMs
        if (isDestroyed || !hasUserMarker) return
        // mod never returns a negative value, so t stays in [0, 1) even for negative elapsed
        // times. For example, 4500 ms gives t = 0.5.
        val t = elapsedMs.mod(MapConstants.USER_MARKER_PULSE_PERIOD_MS).toFloat() / MapConstants.USER_MARKER_PULSE_PERIOD_MS
        val cos = kotlin.math.cos(kotlin.math.PI.toFloat() * 2f * t)
        // At t = 0 the cosine is 1 and the radius is 12. At t = 0.5 the cosine is −1 and the
        // radius is 16.
        val innerR = androidx.compose.ui.util.lerp(MapConstants.USER_MARKER_HALO_RADIUS_MIN, MapConstants.USER_MARKER_HALO_RADIUS_MAX, (1f - cos) * 0.5f)
        val outerOpacity = MapConstants.USER_MARKER_OUTER_OPACITY * (1f - t)
        // At t = 0.5 the outer halo has radius lerp(16, 44, 0.5) = 30 and opacity 0.13. It reaches
        // 44 at near-zero opacity just before the cycle wraps.
        adapter.updateCircleLayer(USER_LOCATION_MARKER_OUTER_HALO_LAYER, androidx.compose.ui.util.lerp(innerR, MapConstants.USER_MARKER_OUTER_RADIUS_MAX, t), outerOpacity)
        // Recomputing the inner opacity from the outer one keeps their overlap at 0.36 throughout
        // the pulse.
        adapter.updateCircleLayer(USER_LOCATION_MARKER_HALO_LAYER, innerR, haloOpacityOver(outerOpacity))
    }

    /** Pulse ended: settle both halo layers at their rest values. */
    fun applyUserMarkerRest() {
        // The stored frame is cleared so a rebuilt marker starts at rest instead of replaying a
        // stale frame.
        lastPulseMs = null
        if (isDestroyed || !hasUserMarker) return
        adapter.updateCircleLayer(USER_LOCATION_MARKER_OUTER_HALO_LAYER, 28f, MapConstants.USER_MARKER_OUTER_OPACITY)
        adapter.updateCircleLayer(USER_LOCATION_MARKER_HALO_LAYER, 14f, haloOpacityOver(MapConstants.USER_MARKER_OUTER_OPACITY))
    }

    /** Moves the user marker onto the VPN server's country centre (or the server's own
     *  coordinates when the country is unknown) and recolours it.
     *
     *  @param server the server whose position the marker takes.
     *  @param isDarkTheme current theme, used for the marker colour.
     *  @param isProtected selects the protected or unprotected marker colour. */
    fun moveUserLocationToServer(
        server: VpnServer,
        isDarkTheme: Boolean,
        isProtected: Boolean = true
    ) {
        // This only moves an existing marker and never creates one.
        if (isDestroyed || !hasUserMarker) return
        // The country centre is preferred so the marker lands exactly on that country's dot and
        // halo point. The server's own coordinates are used only when the centre is unknown.
        val regional = RegionalFallbackCoordinates.getCountryCenter(server.countryCode)
        val lat = regional?.first ?: server.lat
        val lon = regional?.second ?: server.lon
        val color = markerColor(isProtected, isDarkTheme)
        // Single source: recolour all three layers and move them onto the server.
        adapter.setGeoJsonSource(USER_LOCATION_MARKER_SOURCE, pointCollectionJson(lat, lon))
        // An empty case map with a default colour paints every feature in that one colour.
        adapter.setCircleColorByProperty(USER_LOCATION_MARKER_OUTER_HALO_LAYER, "status", emptyMap(), color)
        adapter.setCircleColorByProperty(USER_LOCATION_MARKER_HALO_LAYER, "status", emptyMap(), color)
        adapter.setCircleColorByProperty(USER_LOCATION_MARKER_CORE_LAYER, "status", emptyMap(), color)
        markerPoint = lat to lon
        renderHalo()
        UiLog.d("User location marker moved to VPN server: ${server.displayName}, isProtected=$isProtected")
    }

    fun removeUserLocationMarker() {
        // Calling this repeatedly, or when no marker exists, does nothing.
        if (!hasUserMarker) return
        // The adapter is not touched after cleanup.
        if (!isDestroyed) {
            adapter.removeLayer(USER_LOCATION_MARKER_CORE_LAYER)
            adapter.removeLayer(USER_LOCATION_MARKER_HALO_LAYER)
            adapter.removeLayer(USER_LOCATION_MARKER_OUTER_HALO_LAYER)
            adapter.removeSource(USER_LOCATION_MARKER_SOURCE)
        }
        hasUserMarker = false
        markerPoint = null
        renderHalo() // halo reappears at the selected country if the marker hid it
        UiLog.d("User location marker removed")
    }

    private var isDestroyed = false

    /**
     * After this, every guarded entry point returns early. The emptied dot list also makes
     * handleTap ignore any tap delivered late.
     */
    fun cleanup() {
        isDestroyed = true
        hasUserMarker = false
        markerPoint = null
        haloPoint = null
        // The adapter's tap callback is detached so it no longer calls back into this controller.
        adapter.onTap = null
        lastDotsCodes = emptyList()
        lastDotsIsDark = null
        lastConnectedCode = null
        lastHaloCode = null
        onBackgroundTap = null
        UiLog.d("MapContentController cleanup done")
    }

    private companion object {
        const val COUNTRY_FILL_SELECTED_LAYER = "country-fill-selected"
        const val AVAILABLE_COUNTRIES_SOURCE = "available-countries-source"
        const val AVAILABLE_COUNTRIES_LAYER = "available-countries-layer"
        const val AVAILABLE_COUNTRIES_HALO_SOURCE = "available-countries-halo-source"
        const val AVAILABLE_COUNTRIES_HALO_LAYER = "available-countries-halo-layer"
        const val USER_LOCATION_MARKER_SOURCE = "user-location-marker-source"
        const val USER_LOCATION_MARKER_OUTER_HALO_LAYER = "user-location-marker-outer-halo-layer"
        const val USER_LOCATION_MARKER_HALO_LAYER = "user-location-marker-halo-layer"
        const val USER_LOCATION_MARKER_CORE_LAYER = "user-location-marker-core-layer"
        /**
         * This is the hit radius around each dot used by the tap query.
         */
        const val COUNTRY_TAP_PADDING_DP = 44f

        /** Marker colour for the protection state and theme. */
        fun markerColor(isProtected: Boolean, isDarkTheme: Boolean): Long = when {
            isProtected && isDarkTheme -> 0xFF2CBB67
            isProtected -> 0xFF0B7643
            isDarkTheme -> 0xFFFF6557
            else -> 0xFFC62B2B
        }

        /** Opacity of the inner halo layer drawn over an outer halo of [outerOpacity]. */
        fun haloOpacityOver(outerOpacity: Float): Float = 1f - 0.64f / (1f - outerOpacity)

        /** A one-feature collection at ([lat], [lon]) — the marker/halo single sources. */
        fun pointCollectionJson(lat: Double, lon: Double): String =
            MapGeoJson.featureCollection(listOf(MapGeoJson.pointFeature(lat, lon))).toString()

        /** A feature collection without features. */
        fun emptyCollectionJson(): String =
            MapGeoJson.featureCollection(emptyList()).toString()
    }
}
