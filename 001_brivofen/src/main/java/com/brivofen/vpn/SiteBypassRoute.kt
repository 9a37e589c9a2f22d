package com.brivofen.vpn

import com.brivofen.data.settings.SiteBypassSettings
import com.brivofen.data.settings.SiteRouteMode

/**
 * The Site Bypass settings as the tunnel builder takes them: how listed targets are routed
 * ([routeMode]), the listed domains and IP targets, and whether Russian services go direct.
 */
data class SiteBypassRoute(
    val routeMode: SiteRouteMode,
    val domains: Set<String>,
    val ipTargets: Set<String>,
    val bypassRussianServices: Boolean,
)

/**
 * The route these settings build, or `null` when they cannot build one: ONLY_LISTED with an empty
 * list would send nothing through the tunnel, so connecting with it is refused (fail closed).
 */
fun SiteBypassSettings.toRouteOrNull(): SiteBypassRoute? {
    if (routeMode == SiteRouteMode.ONLY_LISTED && !hasTargets) return null
    return SiteBypassRoute(routeMode, customDomains, ipTargets, bypassRussianServices)
}
