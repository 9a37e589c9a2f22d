/*
 * Defines the bottom navigation tabs. Each tab pairs a route, a title string and an icon with an
 * optional page position and a flag for availability when scoped.
 */
package com.brivofen.ui.components

import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.dashboardSquare01
import com.brivofen.ui.icons.global
import com.brivofen.ui.icons.maps
import com.brivofen.ui.icons.settings01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.nav_map
import com.brivofen.ui.resources.nav_products
import com.brivofen.ui.resources.nav_servers
import com.brivofen.ui.resources.nav_settings
import org.jetbrains.compose.resources.StringResource

/**
 * pageIndex defaults to null for a tab with no page. The entries here use 0 to 3 in declaration
 * order.
 */
enum class BottomNavItem(
    val route: String,
    val titleRes: StringResource,
    internal val icon: BottomNavIcon,
    val pageIndex: Int? = null,
    val availableWhenScoped: Boolean = true,
) {
    MAP(
        route = "home",
        titleRes = Res.string.nav_map,
        icon = BottomNavIcon(HugeIcons.maps),
        pageIndex = 0,
    ),
    SERVERS(
        route = "servers",
        titleRes = Res.string.nav_servers,
        icon = BottomNavIcon(HugeIcons.global),
        pageIndex = 1,
    ),
    /**
     * This is the only entry with availableWhenScoped set to false. Every other tab keeps the true
     * default.
     */
    PRODUCTS(
        route = "products",
        titleRes = Res.string.nav_products,
        icon = BottomNavIcon(HugeIcons.dashboardSquare01),
        pageIndex = 2,
        availableWhenScoped = false,
    ),
    SETTINGS(
        route = "settings_tab",
        titleRes = Res.string.nav_settings,
        icon = BottomNavIcon(HugeIcons.settings01),
        pageIndex = 3,
    ),
    ;
}
