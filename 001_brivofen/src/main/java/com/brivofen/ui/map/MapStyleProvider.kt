package com.brivofen.ui.map

import com.brivofen.ui.resources.Res
import org.jetbrains.compose.resources.ExperimentalResourceApi

/**
 * Loads the map style JSON document from bundled resources.
 *
 * Style files live under `files/map/` in the compose resources.
 */
object MapStyleProvider {
    private const val STYLE_PATH_DARK = "files/map/map-style-dark.json"
    private const val STYLE_PATH_LIGHT = "files/map/map-style.json"

    @OptIn(ExperimentalResourceApi::class)
    suspend fun loadStyleJson(isDarkTheme: Boolean): String {
        val path = if (isDarkTheme) STYLE_PATH_DARK else STYLE_PATH_LIGHT
        // The bytes are decoded as UTF-8. If reading fails, nothing here falls back to the other
        // theme's style.
        return Res.readBytes(path).decodeToString()
    }
}
