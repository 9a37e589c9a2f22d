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
 * Bottom navigation tabs. [MAP], [SERVERS], [PRODUCTS], and [SETTINGS] each carry a page index.
 *
 * [PRODUCTS] is the only tab with [availableWhenScoped] set to `false`.
 */
enum class BottomNavItem(
    val route: String,
    val titleRes: StringResource,
    internal val icon: BottomNavIcon,
    val pageIndex: Int? = null,
    val availableWhenScoped: Boolean = true,
) {
    /**
     * Page indices 0 to 3 follow declaration order, and routes are separate strings, so MAP's
     * route is "home" rather than its name.
     */
    MAP("home", Res.string.nav_map, BottomNavIcon(HugeIcons.maps), 0),
    SERVERS("servers", Res.string.nav_servers, BottomNavIcon(HugeIcons.global), 1),
    /**
     * This is the only entry with availableWhenScoped set to false; every other tab keeps the
     * default true.
     */
    PRODUCTS("products", Res.string.nav_products, BottomNavIcon(HugeIcons.dashboardSquare01), 2, availableWhenScoped = false),
    SETTINGS("settings_tab", Res.string.nav_settings, BottomNavIcon(HugeIcons.settings01), 3),
}
