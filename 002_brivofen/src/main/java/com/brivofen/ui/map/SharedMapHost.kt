package com.brivofen.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier

/** Hosts the shared map (see [ThemedMapContent]) and drives it from [state]. */
class SharedMapHost : MapHost {

    @Composable
    override fun Map(
        state: MapUiState,
        modifier: Modifier,
        onHitTesterReady: (MapHitTester?) -> Unit,
        onCameraControlReady: (MapCameraControl?) -> Unit
    ) {
        // Keyed on the theme so toggling it recreates the map content.
        key("stable_map_${state.isDarkTheme}") {
            // Only the theme is part of the key. Other state changes update the existing content
            // instead of recreating it.
            ThemedMapContent(
                state = state,
                modifier = modifier,
                onHitTesterReady = onHitTesterReady,
                onCameraControlReady = onCameraControlReady
            )
        }
    }
}
