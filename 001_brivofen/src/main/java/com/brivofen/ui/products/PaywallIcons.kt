/*
 * Holds the outline icons shown beside paywall feature rows, each built from SVG path text by
 * symbol in PaywallIconsKt.kt and picked by the paywallIcon extension.
 */
package com.brivofen.ui.products

import androidx.compose.ui.graphics.vector.ImageVector

internal object PaywallIcons {
    /**
     * All values are created together when the object is first accessed and then reused. The name
     * given to symbol becomes the vector name with a Plus. prefix and need not match the property,
     * as tenDevices and dns show.
     */
    val route = symbol(
        name = "Route",
        path = "M6 3.5a2.5 2.5 0 1 1 0 5a2.5 2.5 0 1 1 0-5Z " +
            "M18 15.5a2.5 2.5 0 1 1 0 5a2.5 2.5 0 1 1 0-5Z " +
            "M10 6h5a4 4 0 0 1 0 8H9a3 3 0 0 0 0 6h5",
    )

    val devices = symbol(
        name = "Devices",
        path = "M4 4h13a2 2 0 0 1 2 2v7M11 15H4a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2Z " +
            "M8 15v4m-3 0h6M15 10h5a1.5 1.5 0 0 1 1.5 1.5v8A1.5 1.5 0 0 1 20 21h-5a1.5 1.5 0 0 1-1.5-1.5v-8A1.5 1.5 0 0 1 15 10Z",
    )

    val tenDevices = symbol(
        name = "DeviceGroup",
        path = "M8 3h12a2 2 0 0 1 2 2v8a2 2 0 0 1-2 2H8a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2Z " +
            "M11 15v4m6-4v4m-8 0h10M3 9v10a2 2 0 0 0 2 2h2",
    )

    val dns = symbol(
        name = "ProtectedDns",
        path = "M12 2.5 21 6v5c0 5-4.1 8.5-9 11-4.9-2.5-9-6-9-11V6l9-3.5Z " +
            "M8 11.5l2.5 2.5 5.5-5.5",
    )

    val servers = symbol(
        name = "Network",
        path = "M12 2.5a9.5 9.5 0 1 1 0 19a9.5 9.5 0 1 1 0-19Z " +
            "M12 2.5c-5 5-5 14 0 19c5-5 5-14 0-19Z M3 8.5h18M3 15.5h18",
    )

    /**
     * Subpaths are joined with spaces into one string, so addPathNodes parses them as a single
     * path and they all share one stroke style.
     */
    val whitelist = symbol(
        name = "AllowedServers",
        path = "M5 3.5h14a2 2 0 0 1 2 2v13a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2v-13a2 2 0 0 1 2-2Z " +
            "M3 8h18M8 14l2.5 2.5L16 11",
    )
}
