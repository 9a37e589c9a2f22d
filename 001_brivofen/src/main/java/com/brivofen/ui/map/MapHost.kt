package com.brivofen.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Renders the map surface for a [MapUiState] and hands out a [MapHitTester]
 * and a [MapCameraControl] through the given callbacks.
 */
interface MapHost {
    /**
     * Callers that never move the camera can omit the second callback.
     */
    @Composable
    fun Map(
        state: MapUiState,
        modifier: Modifier,
        onHitTesterReady: (MapHitTester?) -> Unit,
        onCameraControlReady: (MapCameraControl?) -> Unit = {},
    )
}
