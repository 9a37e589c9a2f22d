/*
 * Shows a fullscreen paywall dialog built from three caller-supplied slots (offer, product and
 * purchase), laid out either as one scrolling column or as two side-by-side panes.
 * PaywallPresentation opens PaywallWindow, whose Surface hosts PaywallBody. PaywallBody reads
 * LocalUsesSideNavigation and the inset-padded size, then picks PaywallPanes or PaywallColumn and
 * overlays PaywallCloseButton. In both layouts a divider is shown only while the adjacent scroll
 * state can scroll that way, and the purchase slot scrolls on its own under a cap that is a
 * fraction of the viewport height.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brivofen.ui.components.EnsureFullscreenDialogWindow
import com.brivofen.ui.components.fullscreenDialogProperties
import com.brivofen.ui.designsystem.LocalUsesSideNavigation
import com.brivofen.ui.designsystem.VpnContentWidth
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.Cancel01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.error_action_dismiss
import org.jetbrains.compose.resources.stringResource

private val PANE_GAP = 48.dp
private val PANE_GUTTER = 40.dp
/**
 * Two panes are used only when side navigation is on and the inset-padded width reaches this
 * value. A 700dp width with side navigation still gets the single column.
 */
private val PANES_MIN_WIDTH = 760.dp
private val PANE_MAX_WIDTH = 520.dp

/** Top inset above the paywall content. */
val PANE_TOP: Dp = 56.dp

/** Fullscreen modal shell: wraps [PaywallBody] in the fullscreen dialog window. */
@Composable
fun PaywallPresentation(
    onDismiss: () -> Unit,
    offer: @Composable ColumnScope.() -> Unit,
    product: @Composable () -> Unit,
    purchase: @Composable () -> Unit,
) {
    PaywallWindow(onDismissRequest = onDismiss) {
        PaywallBody(onDismiss, offer, product, purchase)
    }
}

/**
 * Applied to the inset-padded viewport height in PaywallColumn. On an 800dp viewport the purchase
 * area stops growing at 400dp and scrolls past that.
 */
private const val PURCHASE_MAX_HEIGHT_FRACTION = 0.5f

@Composable
fun PaywallWindow(onDismissRequest: () -> Unit, content: @Composable () -> Unit) {
    Dialog(onDismissRequest = onDismissRequest, properties = fullscreenDialogProperties) {
        EnsureFullscreenDialogWindow()
        // Fills the whole dialog with the theme background, so the paywall content sits on an
        // opaque backdrop.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = content,
        )
    }
}

/** Shared window-inset/close-button chrome; layout branches by [LocalUsesSideNavigation]. */
@Composable
fun PaywallBody(
    onDismiss: () -> Unit,
    offer: @Composable ColumnScope.() -> Unit,
    product: @Composable () -> Unit,
    purchase: @Composable () -> Unit,
) {
    PaywallTheme {
        Box(modifier = Modifier.fillMaxSize()) {
            // Read once outside BoxWithConstraints, so the layout choice, the close button's
            // corner and its initial focus all follow the same value.
            val twoPane = LocalUsesSideNavigation.current
            // The safe-drawing insets are applied before the constraints are measured, so maxWidth
            // and maxHeight describe only the usable area. Those numbers drive the pane threshold
            // and the height caps.
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
            ) {
                if (twoPane && maxWidth >= PANES_MIN_WIDTH) {
                    PaywallPanes(maxWidth, maxHeight, offer, product, purchase)
                } else {
                    // When side navigation is on but the width is too narrow for panes, the column
                    // uses the fixed xxl padding rather than the screen's own horizontal padding.
                    val horizontalPadding =
                        if (twoPane) VpnSpacing.xxl else VpnScreenPadding.horizontal()
                    PaywallColumn(
                        viewportHeight = maxHeight,
                        horizontalPadding = horizontalPadding,
                        offer = offer,
                        product = product,
                        purchase = purchase,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            // Placed after the layout inside the outer Box, so it draws above the content. It sits
            // outside BoxWithConstraints, so it pads for the safe-drawing insets itself.
            PaywallCloseButton(
                onDismiss = onDismiss,
                modifier =
                    Modifier.align(if (twoPane) Alignment.TopEnd else Alignment.TopStart)
                        .windowInsetsPadding(WindowInsets.safeDrawing),
                initialFocus = twoPane,
            )
        }
    }
}

/** Narrow stack: offer and product scroll together; purchase sits below with a capped height. */
@Composable
private fun PaywallColumn(
    viewportHeight: Dp,
    horizontalPadding: Dp,
    offer: @Composable ColumnScope.() -> Unit,
    product: @Composable () -> Unit,
    purchase: @Composable () -> Unit,
    modifier: Modifier,
) {
    Column(modifier = modifier) {
        // One scroll state drives both dividers. The top one appears once the content has scrolled
        // down, and the bottom one appears while more content lies below.
        val scrollState = rememberScrollState()
        // A fixed PANE_TOP-tall strip above the scrolling area, with its divider along the bottom
        // edge.
        Box(
            modifier = Modifier.fillMaxWidth().height(PANE_TOP),
        ) {
            HorizontalDivider(
                modifier = Modifier.align(Alignment.BottomCenter),
                color = if (scrollState.canScrollBackward) vpnColors().divider else Color.Transparent
            )
        }
        // weight(1f) gives this area whatever height the header, the divider and the capped
        // purchase area leave. Because the weight comes before verticalScroll, the scroll viewport
        // stays bounded.
        Column(
            modifier =
                Modifier.weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(horizontal = horizontalPadding)
                    .padding(bottom = VpnSpacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Capped at VpnContentWidth.max and centered by the parent's CenterHorizontally on
            // wide screens.
            Column(modifier = Modifier.paywallColumn()) {
                offer()
                Spacer(Modifier.height(VpnSpacing.xxl))
                product()
            }
        }
        // Marks that offer or product content is still hidden above the purchase area.
        HorizontalDivider(
            color = if (scrollState.canScrollForward) vpnColors().divider else Color.Transparent
        )
        // Own scroll + fraction cap so the purchase area can't grow unboundedly.
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(max = viewportHeight * PURCHASE_MAX_HEIGHT_FRACTION)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = horizontalPadding)
                    .padding(top = VpnSpacing.md, bottom = VpnSpacing.lg),
            contentAlignment = Alignment.TopCenter,
        ) {
            // The same width cap as the upper content keeps both parts aligned.
            Box(modifier = Modifier.paywallColumn()) { purchase() }
        }
    }
}

/** Wide-desktop two-pane layout. */
@Composable
private fun PaywallPanes(
    viewportWidth: Dp,
    viewportHeight: Dp,
    offer: @Composable ColumnScope.() -> Unit,
    product: @Composable () -> Unit,
    purchase: @Composable () -> Unit,
) {
    // Each pane gets half the width left after the two gutters and the gap, capped at
    // PANE_MAX_WIDTH. At 1000dp that is (1000 − 80 − 48) / 2 = 436dp. At 1400dp it would be 636dp,
    // so it is capped to 520dp.
    val paneWidth =
        ((viewportWidth - PANE_GUTTER * 2 - PANE_GAP) / 2).coerceIn(0.dp, PANE_MAX_WIDTH)
    // The Row's height after its top and bottom padding. The right pane uses it as a minimum so
    // short product content can be centered vertically.
    val paneMinHeight = (viewportHeight - PANE_TOP - VpnSpacing.xxl).coerceAtLeast(0.dp)
    // spacedBy with CenterHorizontally keeps PANE_GAP between the panes and centers the pair once
    // the panes hit their width cap.
    Row(
        modifier = Modifier.fillMaxSize().padding(top = PANE_TOP, bottom = VpnSpacing.xxl),
        horizontalArrangement = Arrangement.spacedBy(PANE_GAP, Alignment.CenterHorizontally),
    ) {
        // Left pane with offer above purchase. weight(1f, fill = false) lets the offer shrink to
        // its content, so Arrangement.Center can center the whole block. When the offer is taller
        // than the space left, it scrolls inside that space instead.
        Column(
            modifier = Modifier.width(paneWidth).fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
        ) {
            val scrollState = rememberScrollState()
            Column(
                modifier =
                    Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(scrollState)
            ) {
                offer()
            }
            HorizontalDivider(
                color = if (scrollState.canScrollForward) vpnColors().divider else Color.Transparent
            )
            // Capped at 0.6 of the viewport height, so 540dp on a 900dp viewport, and it scrolls
            // beyond that.
            Box(
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(top = VpnSpacing.xl)
                        .heightIn(max = viewportHeight * PANE_PURCHASE_MAX_HEIGHT_FRACTION)
                        .verticalScroll(rememberScrollState())
            ) {
                purchase()
            }
        }
        // The minimum height comes after verticalScroll, so it applies to the scrolled content.
        // Short product content is then centered by Arrangement.Center, while taller content
        // scrolls.
        Column(
            modifier =
                Modifier.width(paneWidth)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = paneMinHeight),
            verticalArrangement = Arrangement.Center,
        ) {
            product()
        }
    }
}

/**
 * The two-pane purchase cap is larger than the column's 0.5, because the offer shares that pane's
 * height only with the purchase area.
 */
private const val PANE_PURCHASE_MAX_HEIGHT_FRACTION = 0.6f

/**
 * Caps the width at the design-system content width but fills any narrower space.
 */
private fun Modifier.paywallColumn() = widthIn(max = VpnContentWidth.max).fillMaxWidth()

@Composable
fun PaywallCloseButton(
    onDismiss: () -> Unit,
    modifier: Modifier,
    initialFocus: Boolean,
) {
    // Remembered so the same requester stays attached across recompositions.
    val focusRequester = remember { FocusRequester() }
    val colors = vpnColors()
    IconButton(
        onClick = onDismiss,
        modifier = modifier.padding(VpnSpacing.sm).focusRequester(focusRequester),
    ) {
        Icon(
            imageVector = HugeIcons.Cancel01,
            contentDescription = stringResource(Res.string.error_action_dismiss),
            modifier = Modifier.size(VpnIconSize.md),
            tint = colors.textPrimary,
        )
    }
    // Keyed on initialFocus, so it runs on entry and whenever the layout mode flips. Focus is
    // requested only in the two-pane mode, and the effect runs after composition, once the
    // requester is attached.
    LaunchedEffect(initialFocus) {
        if (initialFocus) focusRequester.requestFocus()
    }
}
