package com.brivofen.ui.map

import com.brivofen.data.VpnServer
import com.brivofen.data.models.RegionalFallbackCoordinates
import com.brivofen.ui.map.adapter.CircleStyle
import com.brivofen.ui.map.adapter.LayerPlacement
import com.brivofen.ui.map.adapter.NativeMapAdapter
import com.brivofen.ui.util.UiLog
import kotlinx.serialization.json.JsonObject

/**
 * Drives the native map through the adapter, operating on style layers and GeoJSON
 * sources. Composables declare *what* should render (country fills, the user location
 * marker); this class does the imperative layer/source bookkeeping.
 */
class MapContentController(private val adapter: NativeMapAdapter) {

    // Track destroyed state to ignore late async callbacks
    private var isDestroyed: Boolean = false

    // Track current state to avoid redundant updates
    private var lastDotsCodes: List<String> = emptyList()
    private var lastDotsIsDark: Boolean? = null
    private var lastConnectedCode: String? = null
    private var lastHaloCode: String? = null
    private var dotsCreated: Boolean = false
    private var tapHandlerRegistered: Boolean = false

    // Invoked when a tap lands on no dot, so the host can react (e.g. deselect).
    var onBackgroundTap: (() -> Unit)? = null

    /** Update the selected-country fill filter */
    fun updateSelectedCountryFill(countryCode: String?) {
        if (isDestroyed) return
        UiLog.d("updateSelectedCountryFill called: $countryCode")
        // Filter by the ADM0_A3 property using the 3-letter ISO code
        val alpha3Code = countryCode?.let { CountryCodeMapper.toAlpha3(it) }
        // ADM0_A3 holds three-letter codes, so the two-letter code is mapped first; a null country
        // passes a null value to clear the selection filter.
        adapter.setFillFilterEquals(
            "country-fill-selected", 
            "ADM0_A3", 
            alpha3Code
        )
    }

    /** Update GeoJSON dots for available countries with hover halo */
    fun updateAvailableCountriesDots(countryCodes: List<String>, isDarkTheme: Boolean, connectedCountryCode: String?) {
        if (isDestroyed) return

        // Avoid redundant updates that cause blinking
        val dataChanged = countryCodes != lastDotsCodes
        // lastDotsIsDark starts null, so the first call always gets past the early return, even
        // with an empty list.
        val themeChanged = lastDotsIsDark != isDarkTheme
        val connectedChanged = lastConnectedCode != connectedCountryCode
        if (!dataChanged && !themeChanged && !connectedChanged) {
            return
        }

        // Blue for available countries
        val dotColor = if (isDarkTheme) 0xFF6F9CF5L else 0xFF0254FFL // Light blue / Bright blue
        // Same greens as the protected cases in markerColor, so the connected dot matches a
        // protected marker.
        val connectedColor = if (isDarkTheme) 0xFF2CBB67L else 0xFF0B7643L // Green for connected country
        val outlineColor = if (isDarkTheme) 0xFFFFFFFFL else 0xFF000000L // White / black outline

        // The first call builds the layers with the current colours, so no separate theme pass is
        // needed; later calls only patch source data or colours.
        if (!dotsCreated) {
            createDotsLayers(countryCodes, connectedCountryCode, dotColor, connectedColor, outlineColor)
        } else {
            // Update dots GeoJSON data
            if (dataChanged || connectedChanged) {
                // A theme-only change leaves the source as it is and just recolours.
                adapter.setGeoJsonSource(
                    "available-countries-source",
                    buildDotsFeatureCollectionJson(countryCodes, connectedCountryCode)
                )
            }

            if (themeChanged) {
                // Update colors for theme change
                applyThemeColors(dotColor, connectedColor)
            }
        }

        // Recorded only after the map was updated, so a repeat call with the same arguments
        // returns early.
        lastDotsCodes = countryCodes
        lastDotsIsDark = isDarkTheme
        lastConnectedCode = connectedCountryCode
    }

    /**
     * Create the dots source and circle layer above the country labels, the halo
     * layer below the dots, and the tap query against the dots layer.
     */
    private fun createDotsLayers(
        countryCodes: List<String>,
        connectedCountryCode: String?,
        dotColor: Long,
        connectedColor: Long,
        outlineColor: Long
    ) {
        adapter.setGeoJsonSource(
            "available-countries-source",
            buildDotsFeatureCollectionJson(countryCodes, connectedCountryCode)
        )
        // The dots layer must exist before the halo layer below, whose placement is relative to
        // it.
        adapter.addCircleLayer(
            id = "available-countries-layer",
            sourceId = "available-countries-source",
            style = CircleStyle(3.5f, dotColor, 1.0f, 0.0f, outlineColor, 0.85f),
            placement = LayerPlacement.Above("countries-label")
        )
        adapter.setCircleColorByProperty(
            layerId = "available-countries-layer",
            property = "status",
            colors = mapOf("connected" to connectedColor),
            default = dotColor
        )
        // Create halo source and layer (initially empty)
        renderHalo()
        // renderHalo just above created the halo source, empty because haloPoint is still null;
        // the layer must come after its source.
        adapter.addCircleLayer(
            id = "available-countries-halo-layer",
            sourceId = "available-countries-halo-source",
            style = CircleStyle(14.0f, dotColor, 0.28f, 0.0f),
            placement = LayerPlacement.Below("available-countries-layer")
        )

        // Registered after the dots layer exists, since the tap query targets it.
        ensureTapHandler()
        dotsCreated = true
    }

    /** Feature collection of one point per available country, tagged connected/available. */
    private fun buildDotsFeatureCollectionJson(
        countryCodes: List<String>,
        connectedCountryCode: String?
    ): String {
        // Both sides are uppercased, so "de" in the list still matches a connected "DE".
        val connectedNormalized = connectedCountryCode?.uppercase()
        val features: List<JsonObject> = countryCodes.mapNotNull { countryCode ->
            val normalizedCode = countryCode.uppercase()
            // Countries without a known center are dropped, so there can be fewer features than
            // codes.
            val coords = RegionalFallbackCoordinates.getCountryCenter(normalizedCode)
                ?: return@mapNotNull null

            val isConnected = (normalizedCode == connectedNormalized)

            MapGeoJson.pointFeature(
                lat = coords.first,
                lon = coords.second,
                properties = mapOf(
                    "status" to if (isConnected) "connected" else "available",
                    "code" to normalizedCode
                )
            )
        }
        return MapGeoJson.featureCollection(features).toString()
    }

    /** Re-colour the existing layers against the active theme. */
    private fun applyThemeColors(dotColor: Long, connectedColor: Long) {
        adapter.setCircleColorByProperty(
            layerId = "available-countries-layer",
            property = "status",
            colors = mapOf("connected" to connectedColor),
            default = dotColor
        )
        // With no per-status colours, every halo takes the dot colour.
        adapter.setCircleColorByProperty(
            layerId = "available-countries-halo-layer",
            property = "status",
            colors = emptyMap(),
            default = dotColor
        )
    }

    /**
     * Wires one tap query against the dots layer: a tap on a dot moves the halo to
     * that country; a tap on no dot clears the halo and fires [onBackgroundTap].
     * Registered once per controller; [isDestroyed] guards any late callback.
     */
    private fun ensureTapHandler() {
        if (tapHandlerRegistered) return
        adapter.configureTapQuery(
            layerId = "available-countries-layer",
            codeProperty = "code",
            slopPx = 44.0f
        )
        adapter.setOnTap(::handleTap)
        tapHandlerRegistered = true
        UiLog.d("Dot tap handler registered")
    }

    private fun handleTap(code: String?) {
        // Taps are ignored until dots have been recorded, and after cleanup.
        if (isDestroyed || lastDotsCodes.isEmpty()) return
        if (code != null) {
            // Codes from the dots layer are already uppercase, because features store the
            // normalized code.
            RegionalFallbackCoordinates.getCountryCenter(code)?.let { (lat, lon) ->
                setHalo(lat, lon)
            }
            lastHaloCode = code
        } else {
            clearHalo()
            lastHaloCode = null
            onBackgroundTap?.invoke()
        }
    }

    /**
     * Move the halo to the hovered country's dot, or hide it when [countryCode] is
     * null or has no mapping. A repeat of the same code is a no-op.
     */
    fun showHaloAtCountry(countryCode: String?) {
        if (isDestroyed) return
        val normalized = countryCode?.uppercase()
        // Compared after uppercasing, so "de" then "DE" is a repeat; null after null is also a
        // no-op.
        if (normalized == lastHaloCode) return
        val coords = normalized?.let { RegionalFallbackCoordinates.getCountryCenter(it) }
        if (coords == null) {
            clearHalo()
            lastHaloCode = null
        } else {
            setHalo(coords.first, coords.second)
            lastHaloCode = normalized
        }
    }

    private fun setHalo(lat: Double, lon: Double) {
        haloPoint = lat to lon
        renderHalo()
    }

    private fun clearHalo() {
        haloPoint = null
        renderHalo()
    }

    /**
     * Push the halo-source GeoJSON: the halo renders only while a hovered point
     * exists and differs from the marker point.
     */
    private fun renderHalo() {
        if (isDestroyed) return
        val hovered = haloPoint
        // Pair equality is exact on both doubles. When the hover lands on the marker's point, the
        // marker's own halo already covers it.
        val visible = hovered != null && hovered != markerPoint
        val json = if (visible) {
            // visible implies hovered is non-null.
            pointCollectionJson(hovered!!.first, hovered.second)
        } else {
            emptyCollectionJson()
        }
        adapter.setGeoJsonSource("available-countries-halo-source", json)
    }

    /**
     * Add or update user location marker on the map
     * @param lat Latitude of the marker
     * @param lon Longitude of the marker
     * @param isDarkTheme Whether dark theme is active
     * @param isProtected Whether VPN is connected (green marker) or disconnected (red marker)
     */
    fun addUserLocationMarker(lat: Double, lon: Double, isDarkTheme: Boolean, isProtected: Boolean = false) {
        if (isDestroyed) return
        UiLog.d("Adding user location marker, isProtected=$isProtected")
        // Drops any earlier marker first, so re-adding never duplicates layer or source ids.
        removeUserLocationMarker()
        val color = markerColor(isProtected, isDarkTheme)

        adapter.setGeoJsonSource(
            "user-location-marker-source",
            pointCollectionJson(lat, lon)
        )
        // Halo and core share one source; the halo is added first.
        adapter.addCircleLayer(
            id = "user-location-marker-halo-layer",
            sourceId = "user-location-marker-source",
            style = CircleStyle(14.0f, color, 0.28f, 0.0f),
            placement = LayerPlacement.Top
        )
        adapter.addCircleLayer(
            id = "user-location-marker-core-layer",
            sourceId = "user-location-marker-source",
            style = CircleStyle(4.0f, color, strokeWidth = 0f),
            placement = LayerPlacement.Top
        )
        hasUserMarker = true
        markerPoint = lat to lon
        renderHalo() // a marker taking the hovered country's spot suppresses its halo
    }

    /** Whether the user-location marker is currently on the map. */
    fun hasUserLocationMarker(): Boolean = hasUserMarker

    private var hasUserMarker: Boolean = false

    /** The marker's lat/lon, tracked in lockstep with [hasUserMarker]; the halo is
     *  skipped when the hovered point equals it. */
    private var markerPoint: Pair<Double, Double>? = null

    // The hovered country's point for the halo, or null when hidden
    private var haloPoint: Pair<Double, Double>? = null

    /**
     * Move user location marker to VPN server location
     * @param server VPN server with coordinates
     * @param isDarkTheme Whether dark theme is active
     * @param isProtected Whether VPN is connected (green) or not (red)
     */
    fun moveUserLocationToServer(server: VpnServer, isDarkTheme: Boolean, isProtected: Boolean = true) {
        // Only moves an existing marker; without one this does nothing.
        if (isDestroyed || !hasUserMarker) return
        // Prefer the country center, fall back to the server's coordinates
        val coords = RegionalFallbackCoordinates.getCountryCenter(server.countryCode)
        // getCountryCenter gives both coordinates or none, so lat and lon always come from the
        // same place.
        val lat = coords?.first ?: server.lat
        val lon = coords?.second ?: server.lon
        val color = markerColor(isProtected, isDarkTheme)

        adapter.setGeoJsonSource(
            "user-location-marker-source",
            pointCollectionJson(lat, lon)
        )
        // No status colours are given, so the whole layer takes the new colour.
        adapter.setCircleColorByProperty(
            "user-location-marker-halo-layer", "status", emptyMap(), color
        )
        adapter.setCircleColorByProperty(
            "user-location-marker-core-layer", "status", emptyMap(), color
        )
        markerPoint = lat to lon
        renderHalo() // hover on the new marker country must be suppressed, not merely stale

        UiLog.d(
            "User location marker moved to VPN server: ${server.displayName}, isProtected=$isProtected"
        )
    }

    /**
     * Remove user location marker (halo + core) if present.
     */
    fun removeUserLocationMarker() {
        // Without a marker this returns before touching the halo.
        if (!hasUserMarker) return
        // After cleanup the map is left alone, but the state below is still reset.
        if (!isDestroyed) {
            adapter.removeLayer("user-location-marker-core-layer")
            adapter.removeLayer("user-location-marker-halo-layer")
            adapter.removeSource("user-location-marker-source")
        }
        hasUserMarker = false
        markerPoint = null
        renderHalo() // restore hover visibility - the marker no longer owns the spot
        UiLog.d("User location marker removed")
    }

    /**
     * Mark the controller destroyed and clear all tracked state
     */
    fun cleanup() {
        // Set first so renderHalo, handleTap and the public updates return early from here on.
        isDestroyed = true
        // Drop marker-presence state so nothing can gate on a marker that no longer exists
        hasUserMarker = false
        markerPoint = null
        haloPoint = null
        // Detaches handleTap from the adapter.
        adapter.setOnTap(null)
        lastDotsCodes = emptyList()
        lastDotsIsDark = null
        lastConnectedCode = null
        lastHaloCode = null
        onBackgroundTap = null

        UiLog.d("MapContentController cleanup done")
    }

    private companion object {
        /** Green when protected, red otherwise. */
        fun markerColor(isProtected: Boolean, isDarkTheme: Boolean): Long = when {
            // Protected uses the connected-dot greens; unprotected uses reds, with each theme
            // taking its own shade.
            isProtected && isDarkTheme -> 0xFF2CBB67L
            isProtected -> 0xFF0B7643L
            isDarkTheme -> 0xFFFF6557L
            else -> 0xFFC62B2BL
        }

        /**
         * One point feature with no properties, used for both the marker and the halo source.
         */
        fun pointCollectionJson(lat: Double, lon: Double): String =
            MapGeoJson.featureCollection(listOf(MapGeoJson.pointFeature(lat, lon))).toString()

        fun emptyCollectionJson(): String =
            MapGeoJson.featureCollection(emptyList()).toString()
    }
}
