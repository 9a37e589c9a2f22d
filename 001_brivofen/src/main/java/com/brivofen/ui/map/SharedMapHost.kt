package com.brivofen.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier

/**
 * Common map host.
 */
class SharedMapHost : MapHost {
    @Composable
    override fun Map(
        state: MapUiState,
        modifier: Modifier,
        onHitTesterReady: (MapHitTester?) -> Unit,
        onCameraControlReady: (MapCameraControl?) -> Unit,
    ) {
        // Keyed on the theme, so a theme change recreates the map content.
        key("stable_map_${state.isDarkTheme}") {
            // The key alone decides when the content is rebuilt; all four arguments pass through
            // unchanged.
            ThemedMapContent(state, modifier, onHitTesterReady, onCameraControlReady)
        }
    }
}
