package com.brivofen.ui.map

/**
 * Centralized constants for map components.
 *
 * Colors are ARGB values in the 0xAARRGGBB format.
 */
object MapConstants {
    // Layer IDs (must be unique across style + runtime layers)
    const val DOTS_SOURCE_ID = "available-countries-source"
    const val DOTS_LAYER_ID = "available-countries-layer"
    const val HALO_SOURCE_ID = "available-countries-halo-source"
    const val HALO_LAYER_ID = "available-countries-halo-layer"

    // Country-fill highlight layer
    const val COUNTRY_FILL_LAYER_ID = "country-fill-selected"
    // Property key holding the country code on the country-fill features
    const val COUNTRY_FILL_CODE_PROPERTY = "ADM0_A3"

    // User-location marker: a halo ring layer and a core disc layer over one source
    const val USER_MARKER_SOURCE_ID = "user-location-marker-source"
    /**
     * Both layers draw from USER_MARKER_SOURCE_ID, so one source update moves the halo and core
     * together.
     */
    const val USER_MARKER_HALO_LAYER_ID = "user-location-marker-halo-layer"
    const val USER_MARKER_CORE_LAYER_ID = "user-location-marker-core-layer"

    // Style layer the decoration dots are placed above
    const val DOTS_ANCHOR_ABOVE_LAYER = "countries-label"

    // Feature properties
    const val FEATURE_PROP_STATUS = "status"
    const val FEATURE_PROP_CODE = "code"
    const val STATUS_CONNECTED = "connected"
    const val STATUS_AVAILABLE = "available"

    // Dot styling
    const val DOT_RADIUS = 3.5f
    const val DOT_STROKE_WIDTH = 0f
    /**
     * Kotlin types hex literals above Int.MAX_VALUE as Long, so these colors are Long like the
     * L-suffixed ones below; alpha FF makes each one opaque.
     */
    const val DOT_COLOR_DARK = 0xFF6F9CF5
    const val DOT_COLOR_LIGHT = 0xFF0254FF
    const val DOT_COLOR_CONNECTED_DARK = 0xFF2CBB67
    const val DOT_COLOR_CONNECTED_LIGHT = 0xFF0B7643
    const val DOT_STROKE_DARK = 0xFFFFFFFF  // contrast stroke (dark theme)
    const val DOT_STROKE_LIGHT = 0xFF000000 // contrast stroke (light theme)
    const val DOT_OPACITY = 1.0f
    const val DOT_STROKE_OPACITY = 0.85f
    // Selection halo
    const val HALO_RADIUS = 14.0f
    const val HALO_OPACITY = 0.28f
    const val HALO_TAP_TOLERANCE_PX = 44.0f

    // User marker colors by protection state
    const val USER_MARKER_COLOR_PROTECTED_DARK = 0xFF2CBB67
    const val USER_MARKER_COLOR_PROTECTED_LIGHT = 0xFF0B7643
    const val USER_MARKER_COLOR_UNPROTECTED_DARK = 0xFFFF6557
    const val USER_MARKER_COLOR_UNPROTECTED_LIGHT = 0xFFC62B2B
    const val USER_MARKER_CORE_RADIUS = 4.0f

    // Decoration animation tick (~30 fps)
    const val DECORATION_TICK_MS = 33L

    // Fallback center (Moscow)
    const val DEFAULT_CENTER_LAT = 55.7558
    const val DEFAULT_CENTER_LON = 37.6176

    // Loading overlay fade duration
    const val LOADING_OVERLAY_FADE_MS = 200

    // Placeholder background behind the map
    const val PLACEHOLDER_BG_DARK = 0xFF0B0B0DL
    const val PLACEHOLDER_BG_LIGHT = 0xFFFFFFFFL

    // Callout bubble dimensions, in dp
    const val CALLOUT_TAIL_GAP_DP = 6            // node to tail apex
    const val CALLOUT_MAX_WIDTH_DP = 196
    const val CALLOUT_TAIL_WIDTH_DP = 16
    const val CALLOUT_TAIL_HEIGHT_DP = 9
    const val CALLOUT_FLAG_SIZE_DP = 28
    const val CALLOUT_CLOSE_TOUCH_TARGET_DP = 26
    const val CALLOUT_CLOSE_ICON_SIZE_DP = 16   // close glyph box inside the action circle

    // World geometry asset path
    const val WORLD_GEOMETRY_PATH = "files/map/world-geometry.bin"

    // MapLibre Web Mercator projection constants
    const val MERCATOR_TILE_SIZE = 512.0         // MapLibre uses 512px tiles
    const val ZOOM_SCALE_BASE = 2.0              // scale = 2^zoom
    /**
     * Mercator y grows without bound toward the poles, so latitudes must stay within plus or minus
     * this value.
     */
    const val MAX_MERCATOR_LATITUDE = 85.05112878 // atan(sinh(π)) in degrees
    const val DEGREES_HALF_TURN = 180.0
    const val DEGREES_FULL_TURN = 360.0

    // Geometry level-of-detail zoom boundaries
    const val GEOMETRY_LOD_ZOOM_1 = 3.0
    const val GEOMETRY_LOD_ZOOM_2 = 4.0

    // Country-fill hairline stroke, in DP
    const val FILL_HAIRLINE_WIDTH_DP = 1.5f

    // Camera flight parameters
    const val CAMERA_FLIGHT_RHO = 1.42
    const val CAMERA_FLIGHT_CLOSE_EPSILON = 1e-6
    const val CAMERA_INSTANT_THRESHOLD_MS = 16

    // User zoom range and step
    const val USER_ZOOM_MIN = 1.5
    const val USER_ZOOM_MAX = 6.0
    const val USER_ZOOM_STEP = 0.75
    // Pinch zoom step
    const val PINCH_ZOOM_STEP = 0.05

    // Mouse drag slop before a click becomes a gesture
    const val MOUSE_GESTURE_SLOP_DP = 3.0f

    // Margin around the base layer, in DP
    const val BASE_LAYER_MARGIN_DP = 128.0f

    // Label rendering: text cache size, size bucketing and collision padding
    const val LABEL_TEXT_CACHE_SIZE = 64
    const val LABEL_SIZE_QUANTUM_DP = 0.5f
    const val LABEL_COLLISION_PADDING_DP = 2.0f

    // Coordinate grid scale of the world geometry data
    const val WORLD_GEOMETRY_GRID_SCALE = 1000

    // Fallbacks for missing style values
    const val STYLE_DEFAULT_MAX_ZOOM = 24.0
    const val STYLE_DEFAULT_TEXT_SIZE_DP = 16.0f
    const val STYLE_DEFAULT_TEXT_MAX_WIDTH_EM = 10.0f
}
