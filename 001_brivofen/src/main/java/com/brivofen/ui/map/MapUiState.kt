package com.brivofen.ui.map

import androidx.compose.runtime.Immutable
import com.brivofen.data.VpnServer
import com.brivofen.data.geolocation.GeolocationInfo

/**
 * UI state for the VPN map.
 */
@Immutable
data class MapUiState(
    val selectedServer: VpnServer? = null,
    val isConnected: Boolean = false,
    val isConnecting: Boolean = false,
    val isDarkTheme: Boolean = false,
    val isCurrentPage: Boolean = true,
    /** Selected multi-hop exit country, or null when none is set. */
    val multiHopExitCountry: String? = null,
    val userLocation: GeolocationInfo? = null,
    val availableCountries: List<String> = emptyList(),
    /** Country code the VPN is connected to. */
    val connectedCountryCode: String? = null,
    /** Country code of the active VPN target. */
    val activeTargetCountryCode: String? = null,
    /** Selected-country animation state. */
    val mapAnimationState: MapAnimationState = MapAnimationState.Idle,
    // Layout state
    val isExpanded: Boolean = false,
    val topPaddingPx: Int = 0,
)
