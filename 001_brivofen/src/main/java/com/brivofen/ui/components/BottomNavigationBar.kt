/*
 * Draws the app's navigation chrome: a bottom dock that can hold a connection mini-bar above a row
 * of tab icons, a vertical rail that shows the same tabs, and helpers that report how much bottom
 * space content must leave for the dock. The dock row and the rail both filter `BottomNavItem`
 * entries by the scoped flag and draw each one through `NavBarItem`, which turns the selected and
 * pressed state into an animated tint and scale for `NavBarIconIndicator`. No route state is kept
 * here: the caller passes the current route in and gets the tapped item's route back through
 * `onNavigate`. The height constants are sums of the inset, mini-bar and row heights, and
 * `dockClearance` and `dockHeight` choose among them from the TV and side-navigation locals.
 */
package com.brivofen.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.LocalUsesSideNavigation
import com.brivofen.ui.designsystem.LocalVpnColors
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.VpnWidthBucket
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.vpnAdaptive
import com.brivofen.ui.scoped.LocalIsScoped
import com.brivofen.ui.servers.components.MiniBarHeight

/** Inset around the connection mini-bar inside the connection dock. */
private val MINI_BAR_INSET = 8.dp

/** Vertical gap between mini-bar and nav items row. */
private val MINI_BAR_GAP = 6.dp

/**
 * Width of the icon's box in the bottom row when the width bucket is not Tight; this box is also
 * what scales on press and on selection.
 */
private val NAV_INDICATOR_WIDTH = 64.dp

// Narrower indicator for tight phone widths.
private val NAV_INDICATOR_WIDTH_TIGHT = 48.dp

/**
 * Square cell for each rail item; centred in the 72dp rail, it leaves 8dp on each side.
 */
private val NAV_RAIL_ITEM_SIZE = 56.dp

/** Height of the bottom navigation items row. */
val NavBarRowHeight = 60.dp

/** Total height: [MINI_BAR_INSET] + mini-bar + [MINI_BAR_GAP] + [NavBarRowHeight]. */
val ConnectionDockMiniBarHeight = MINI_BAR_INSET + MiniBarHeight + MINI_BAR_GAP + NavBarRowHeight

/**
 * Total height when the dock shows only the connection mini-bar (no nav items row):
 * inset + mini-bar + inset.
 */
val ConnectionDockMiniBarOnlyHeight = MINI_BAR_INSET + MiniBarHeight + MINI_BAR_INSET

/**
 * Width of the rail surface that holds the `NAV_RAIL_ITEM_SIZE` cells.
 */
val NavRailWidth = 72.dp

/**
 * Bottom clearance for tab content: the dock height plus [extra]. On TV a fixed
 * [VpnSpacing.xxl] gutter is used instead.
 */
@Composable
fun dockClearance(extra: Dp = VpnSpacing.md): Dp =
    if (LocalIsTv.current) {
        // The TV check comes first, so on TV the fixed gutter is used even when side navigation is
        // also active.
        VpnSpacing.xxl
    } else if (LocalUsesSideNavigation.current) {
        // With side navigation only the mini-bar strip is counted, which matches the layout
        // `ConnectionDock` draws when `showNavItems` is false.
        ConnectionDockMiniBarOnlyHeight + extra
    } else {
        // Example: with the default extra this is 8dp + MiniBarHeight + 6dp + 60dp +
        // `VpnSpacing.md`.
        ConnectionDockMiniBarHeight + extra
    }

/**
 * Height the dock occupies, without extra clearance. On TV a small fixed [VpnSpacing.md] gap
 * is used instead.
 */
@Composable
fun dockHeight(): Dp =
    if (LocalIsTv.current) VpnSpacing.md else {
        // Uses the same order of checks as `dockClearance`, only without the extra clearance.
        if (LocalUsesSideNavigation.current) ConnectionDockMiniBarOnlyHeight else ConnectionDockMiniBarHeight
    }

/**
 * Bottom "dock" shared by the nav-item tabs: one continuous surface holding an optional
 * connection mini-bar strip above [NavBarRow] ([NavBarRowHeight]).
 *
 * When [showMiniBar] is true, [miniBar] receives a modifier carrying the inset padding around it.
 * [showNavItems]=false hides the nav items row and keeps only the mini-bar.
 */
@Composable
fun ConnectionDock(
    currentRoute: String,
    onNavigate: (String) -> Unit,
    showMiniBar: Boolean,
    modifier: Modifier = Modifier,
    showNavItems: Boolean = true,
    miniBar: @Composable (Modifier) -> Unit = {},
) {
    val colors = LocalVpnColors.current
    // Without the mini-bar the surface is transparent and has no shadow, so only the nav row
    // shows, floating over the content.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = VpnRadius.sheetTop, topEnd = VpnRadius.sheetTop),
        color = if (showMiniBar) colors.navBarBackground else Color.Transparent,
        tonalElevation = 0.dp,
        shadowElevation = if (showMiniBar) 8.dp else 0.dp,
    ) {
        // The system-bar padding sits inside the Surface, so the dock background reaches under the
        // navigation bar while the items stay above it.
        Column(modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
            if (showMiniBar) {
                // The bottom padding is the small gap when the nav row follows and the full inset
                // when it does not, which keeps the drawn height equal to the matching height
                // constant.
                miniBar(
                    Modifier
                        .padding(
                            start = MINI_BAR_INSET,
                            top = MINI_BAR_INSET,
                            end = MINI_BAR_INSET,
                            bottom = if (showNavItems) MINI_BAR_GAP else MINI_BAR_INSET,
                        ),
                )
            }
            // If both flags are false the column is empty apart from the system-bar padding.
            if (showNavItems) {
                NavBarRow(currentRoute, onNavigate)
            }
        }
    }
}

@Composable
private fun NavBarRow(currentRoute: String, onNavigate: (String) -> Unit) {
    val isScoped = LocalIsScoped.current
    // Tight phone widths get the 48dp indicator; every other bucket gets 64dp.
    val indicatorWidth =
        if (vpnAdaptive().widthBucket == VpnWidthBucket.Tight) NAV_INDICATOR_WIDTH_TIGHT else NAV_INDICATOR_WIDTH
    // `selectableGroup` groups the tabs for accessibility, and each item takes `weight(1f)`, so
    // every tab gets an equal share of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(NavBarRowHeight)
            .padding(horizontal = 8.dp)
            .selectableGroup(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When not scoped, every entry is shown; when scoped, only entries with
        // `availableWhenScoped` are shown. Either way they appear in enum declaration order.
        BottomNavItem.entries
            .filter { !isScoped || it.availableWhenScoped }
            .forEach { item: BottomNavItem ->
            val selected = item.route == currentRoute
            // `remember` here is positional, so it is keyed on the ordinal. If the filter changes
            // which item sits in a slot, a new lambda is made instead of reusing one that targets
            // another route, and the lambda stays stable between recompositions otherwise.
            val onItemClick = remember(onNavigate, item.ordinal) { { onNavigate(item.route) } }
            NavBarItem(
                item = item,
                isSelected = selected,
                onClick = onItemClick,
                indicatorWidth = indicatorWidth,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * A vertical Navigation Rail — the side-navigation counterpart of [ConnectionDock], showing the
 * same [BottomNavItem]s as icon-only [NAV_RAIL_ITEM_SIZE] cells.
 */
@Composable
fun VpnNavigationRail(
    currentRoute: String,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The rail applies the same scoped filter as the bottom row, so both show the same set of
    // tabs.
    val isScoped = LocalIsScoped.current
    Surface(
        modifier = modifier
            .fillMaxHeight()
            .width(NavRailWidth),
        color = LocalVpnColors.current.navRailBackground,
        tonalElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .padding(vertical = VpnSpacing.md)
                .selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Rail items always use the narrow indicator inside a fixed 56dp cell, whatever the
            // width bucket.
            BottomNavItem.entries
                .filter { !isScoped || it.availableWhenScoped }
                .forEach { item: BottomNavItem ->
                    NavBarItem(
                        item = item,
                        isSelected = item.route == currentRoute,
                        onClick = remember(onNavigate, item.ordinal) { { onNavigate(item.route) } },
                        indicatorWidth = NAV_INDICATOR_WIDTH_TIGHT,
                        modifier = Modifier.size(NAV_RAIL_ITEM_SIZE),
                    )
                }
        }
    }
}

/**
 * Draws one tab. The selected or pressed state sets the icon tint, and two scales are combined: a
 * shrink while pressed and a grow while selected. Reduced motion keeps both scales at 1 but still
 * animates the tint.
 */
@Composable
private fun NavBarItem(
    item: BottomNavItem,
    isSelected: Boolean,
    onClick: () -> Unit,
    indicatorWidth: Dp,
    modifier: Modifier = Modifier,
) {
    val colors = LocalVpnColors.current
    // This source is shared with `clickable` below, so it is what reports the pressed state.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // A pressed but unselected tab already shows the active tint, which gives instant feedback
    // before navigation changes `currentRoute`.
    val isActive = isSelected || isPressed
    val reducedMotion = LocalReducedMotion.current

    // Icon-only: the active (selected or pressed) state is carried by the icon tint.
    val activeColor = colors.textPrimary
    val iconColor = animateColorAsState(
        targetValue = if (isActive) activeColor else colors.navBarInactiveIcon,
        animationSpec = tween(140, easing = AnimationConstants.Easings.tint),
        label = "icon_color",
    )

    // The tween is chosen from the current press state: 100ms toward 0.96 when pressed and 160ms
    // back to 1 on release.
    val pressScale = animateFloatAsState(
        targetValue = if (isPressed && !reducedMotion) 0.96f else 1f,
        animationSpec = tween(
            if (isPressed) 100 else 160,
            easing = AnimationConstants.Easings.out,
        ),
        label = "press_scale",
    )
    val selectScale = animateFloatAsState(
        targetValue = if (isSelected && !reducedMotion) 1.08f else 1f,
        animationSpec = spring(stiffness = 400f),
        label = "sel_scale",
    )
    // Both animations are combined in one lambda that reads their values only when called.
    // Example: selected and pressed gives 1.08 × 0.96 = 1.0368.
    val scale = remember(pressScale, selectScale) { { pressScale.value * selectScale.value } }

    // `indication` is null, so there is no ripple; the only feedback is the tint and the scale.
    Box(
        modifier = modifier
            .semantics { role = Role.Tab }
            // Focus ring hugging the rounded icon target.
            .tvFocusRing(RoundedCornerShape(16.dp))
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        NavBarIconIndicator(item, iconColor, indicatorWidth, scale)
    }
}

/**
 * Draws a 44dp-tall box of the given width around a 22dp icon. The box is scaled by the `scale`
 * lambda at draw time, and the icon is tinted from the animated colour state.
 */
@Composable
private fun NavBarIconIndicator(
    item: BottomNavItem,
    iconColor: State<Color>,
    indicatorWidth: Dp,
    scale: () -> Float,
) {
    Box(
        modifier = Modifier
            // The scale is read inside the graphicsLayer block, so animating it doesn't recompose.
            .graphicsLayer {
                // Calling `scale()` inside the layer block means each animation frame only re-runs
                // the layer, not the composition.
                val s = scale()
                scaleX = s
                scaleY = s
            }
            .size(indicatorWidth, 44.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is the only visible content of the tab, so the title string is used as its
        // content description.
        Icon(
            imageVector = item.icon.imageVector,
            contentDescription = stringResource(item.titleRes),
            modifier = Modifier.size(22.dp),
            tint = iconColor.value,
        )
    }
}
