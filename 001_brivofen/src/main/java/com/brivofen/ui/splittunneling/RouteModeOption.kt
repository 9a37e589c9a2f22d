/*
 * Pairs a SiteRouteMode with its display label and description text.
 */
package com.brivofen.ui.splittunneling

import com.brivofen.data.settings.SiteRouteMode

internal data class RouteModeOption(
    val value: SiteRouteMode,
    val label: String,
    val description: String
)
