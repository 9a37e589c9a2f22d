package com.brivofen.ui.navigation

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

import com.brivofen.data.settings.ThemeOption

/**
 * State passed to the map screen slot in AppNavigation.
 */
@Immutable
class MapScreenSlotState(
    val themeOption: ThemeOption,
    val isCurrentPage: Boolean,
    val navBarBottomPadding: Dp,
    val mapExpanded: Boolean,
    val onMapExpandedChange: (Boolean) -> Unit,
    val onNavigateToCountries: () -> Unit,
    val onNavigateToCountryServers: () -> Unit,
    val onNavigateToDoubleVpn: () -> Unit,
    val onNavigateToWhitelist: () -> Unit,
    val onViewPlans: () -> Unit = {},
    // Optional; null when no web profile action is offered.
    val onOpenWebProfile: (() -> Unit)? = null,
)
