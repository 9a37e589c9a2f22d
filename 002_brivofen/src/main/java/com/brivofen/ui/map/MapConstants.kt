/*
 * Collects the map screen's fixed values in one object: source and layer IDs, feature property
 * keys and status strings, and styling for dots, halos and the user marker in dark and light
 * variants. It also holds camera, zoom, callout, label and geometry settings, so that the map's
 * other code reads these values from one place. Colors are stored as Long literals rather than as
 * color objects.
 */
package com.brivofen.ui.map

object MapConstants {
    const val DOTS_SOURCE_ID = "available-countries-source"
    const val DOTS_LAYER_ID = "available-countries-layer"
    const val HALO_SOURCE_ID = "available-countries-halo-source"
    const val HALO_LAYER_ID = "available-countries-halo-layer"
    const val COUNTRY_FILL_LAYER_ID = "country-fill-selected"
    const val COUNTRY_FILL_CODE_PROPERTY = "ADM0_A3"
    const val USER_MARKER_SOURCE_ID = "user-location-marker-source"
    const val USER_MARKER_OUTER_HALO_LAYER_ID = "user-location-marker-outer-halo-layer"
    const val USER_MARKER_HALO_LAYER_ID = "user-location-marker-halo-layer"
    const val USER_MARKER_CORE_LAYER_ID = "user-location-marker-core-layer"
    const val DOTS_ANCHOR_ABOVE_LAYER = "countries-label"

    const val FEATURE_PROP_STATUS = "status"
    const val FEATURE_PROP_CODE = "code"
    const val STATUS_CONNECTED = "connected"
    const val STATUS_AVAILABLE = "available"

    /**
     * A stroke width of 0 draws no outline even though stroke colors and DOT_STROKE_OPACITY are
     * defined.
     */
    const val DOT_RADIUS = 3.5f
    const val DOT_STROKE_WIDTH = 0f
    const val DOT_COLOR_DARK = 0xFF6F9CF5L
    const val DOT_COLOR_LIGHT = 0xFF0254FFL
    const val DOT_COLOR_CONNECTED_DARK = 0xFF2CBB67L
    const val DOT_COLOR_CONNECTED_LIGHT = 0xFF0B7643L
    const val DOT_STROKE_DARK = 0xFFFFFFFFL
    const val DOT_STROKE_LIGHT = 0xFF000000L
    const val DOT_OPACITY = 1.0f
    const val DOT_STROKE_OPACITY = 0.85f

    const val HALO_RADIUS = 14f
    const val HALO_OPACITY = 0.28f
    const val HALO_TAP_TOLERANCE_PX = 44f

    const val USER_MARKER_COLOR_PROTECTED_DARK = 0xFF2CBB67L
    const val USER_MARKER_COLOR_PROTECTED_LIGHT = 0xFF0B7643L
    const val USER_MARKER_COLOR_UNPROTECTED_DARK = 0xFFFF6557L
    const val USER_MARKER_COLOR_UNPROTECTED_LIGHT = 0xFFC62B2BL
    const val USER_MARKER_CORE_RADIUS = 4f
    const val USER_MARKER_HALO_RADIUS_MIN = 12f
    const val USER_MARKER_HALO_RADIUS_MAX = 16f
    const val USER_MARKER_OUTER_RADIUS_RATIO = 2.0f
    const val USER_MARKER_OUTER_RADIUS_MAX = 44f
    const val USER_MARKER_HALO_VISIBLE_OPACITY = 0.36f
    const val USER_MARKER_OUTER_OPACITY = 0.26f
    /**
     * One pulse period spans about 3000 / 33 ≈ 91 decoration ticks of DECORATION_TICK_MS.
     */
    const val USER_MARKER_PULSE_PERIOD_MS = 3_000L

    /* Период общего тика анимации декоративного слоя (~30 Гц). */
    const val DECORATION_TICK_MS = 33L

    /**
     * The fallback camera center, given in degrees of latitude and longitude.
     */
    const val DEFAULT_CENTER_LAT = 55.7558
    const val DEFAULT_CENTER_LON = 37.6176

    const val LOADING_OVERLAY_FADE_MS = 200

    const val PLACEHOLDER_BG_DARK = 0xFF0B0B0DL
    const val PLACEHOLDER_BG_LIGHT = 0xFFFFFFFFL

    const val CALLOUT_TAIL_GAP_DP = 6
    const val CALLOUT_MAX_WIDTH_DP = 196

    const val CALLOUT_TAIL_WIDTH_DP = 16
    const val CALLOUT_TAIL_HEIGHT_DP = 9

    const val CALLOUT_FLAG_SIZE_DP = 28
    const val CALLOUT_CLOSE_TOUCH_TARGET_DP = 26
    const val CALLOUT_CLOSE_ICON_SIZE_DP = 16
    const val WORLD_GEOMETRY_PATH = "files/map/world-geometry.bin"
    /**
     * With ZOOM_SCALE_BASE, the world spans 512 * 2^zoom units. For example, it is 512 * 8 = 4096
     * at zoom 3.
     */
    const val MERCATOR_TILE_SIZE = 512.0

    /* Масштаб Mercator-тайла на зуме: `MERCATOR_TILE_SIZE * 2^zoom`. */
    const val ZOOM_SCALE_BASE = 2.0
    /* Mercator обрезает мир до ±85.0511°. */
    const val MAX_MERCATOR_LATITUDE = 85.05112878

    const val DEGREES_HALF_TURN = 180.0
    const val DEGREES_FULL_TURN = 360.0

    const val GEOMETRY_LOD_ZOOM_1 = 3.0
    const val GEOMETRY_LOD_ZOOM_2 = 4.0
    const val FILL_HAIRLINE_WIDTH_DP = 1.5f

    /* Перелёт камеры по кривой Van Wijk (ρ = 1.42). */
    const val CAMERA_FLIGHT_RHO = 1.42
    const val CAMERA_FLIGHT_CLOSE_EPSILON = 1e-6
    /**
     * 16 ms is roughly one frame at 60 Hz.
     */
    const val CAMERA_INSTANT_THRESHOLD_MS = 16

    /**
     * From USER_ZOOM_MIN to USER_ZOOM_MAX there are (6.0 - 1.5) / 0.75 = 6 steps of
     * USER_ZOOM_STEP. Pinch steps are 15 times finer.
     */
    const val USER_ZOOM_MIN = 1.5
    const val USER_ZOOM_MAX = 6.0
    const val USER_ZOOM_STEP = 0.75
    const val PINCH_ZOOM_STEP = 0.05
    const val MOUSE_GESTURE_SLOP_DP = 3f

    const val BASE_LAYER_MARGIN_DP = 128f

    /**
     * The size of the label text cache, counted in entries.
     */
    const val LABEL_TEXT_CACHE_SIZE = 64

    const val LABEL_SIZE_QUANTUM_DP = 0.5f

    const val LABEL_COLLISION_PADDING_DP = 2f

    const val WORLD_GEOMETRY_GRID_SCALE = 1000

    const val STYLE_DEFAULT_MAX_ZOOM = 24.0
    const val STYLE_DEFAULT_TEXT_SIZE_DP = 16f
    const val STYLE_DEFAULT_TEXT_MAX_WIDTH_EM = 10f
}
