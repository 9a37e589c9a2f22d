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

private const val PURCHASE_MAX_HEIGHT_FRACTION = 0.5f
private const val PANE_PURCHASE_MAX_HEIGHT_FRACTION = 0.6f
private val PANES_MIN_WIDTH = 760.dp // below this the panes cramp — fall back to the stack
private val PANE_MAX_WIDTH = 520.dp
private val PANE_GAP = 48.dp
private val PANE_GUTTER = 40.dp
// Top offset both layouts keep their content below.
private val PANE_TOP = 56.dp

/**
 * The paywall surface: a fullscreen dialog with an opaque background, then
 * [PaywallBody] with its close affordance.
 */
@Composable
fun PaywallPresentation(
    onDismiss: () -> Unit,
    offer: @Composable ColumnScope.() -> Unit,
    product: @Composable () -> Unit,
    purchase: @Composable () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss, properties = fullscreenDialogProperties) {
        EnsureFullscreenDialogWindow()
        // The opaque background stops whatever is behind the dialog from showing through.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            PaywallBody(onDismiss, offer, product, purchase)
        }
    }
}

/**
 * The paywall's three sections — offer, product (plans or receipt) and the
 * purchase / authentication flow.
 *
 * Narrow windows and touch layouts stack the sections in one column. Wide
 * desktop windows split them into two side-by-side panes: offer with the
 * purchase section below it, and product next to them. A close button is
 * overlaid in a top corner.
 */
@Composable
fun PaywallBody(
    onDismiss: () -> Unit,
    offer: @Composable ColumnScope.() -> Unit,
    product: @Composable () -> Unit,
    purchase: @Composable () -> Unit,
) {
    PaywallTheme {
        Box(Modifier.fillMaxSize()) {
            // This is read outside BoxWithConstraints so the layout choice and the close button's
            // corner and focus use the same value.
            val wideLayout = LocalUsesSideNavigation.current
            // maxWidth and maxHeight here already exclude the safe-drawing insets, so all pane and
            // cap sizes are computed from the usable area.
            BoxWithConstraints(
                Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
            ) {
                // A wide layout alone is not enough. Below PANES_MIN_WIDTH, after safe-drawing
                // insets, it still uses the stacked column, only with larger margins.
                if (wideLayout && maxWidth >= PANES_MIN_WIDTH) {
                    PaywallPanes(maxWidth, maxHeight, offer, product, purchase)
                } else {
                    // Desktop: wide pane, larger margins. Touch keeps its narrower content width.
                    val horizontal = if (wideLayout) VpnSpacing.xxl else VpnScreenPadding.horizontal()
                    PaywallColumn(
                        viewportHeight = maxHeight,
                        horizontal = horizontal,
                        offer = offer,
                        product = product,
                        purchase = purchase,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            // Desktop places close top-end; touch layouts place it top-start.
            PaywallCloseButton(
                onDismiss = onDismiss,
                modifier =
                    Modifier.align(if (wideLayout) Alignment.TopEnd else Alignment.TopStart)
                        .windowInsetsPadding(WindowInsets.safeDrawing),
                initialFocus = wideLayout,
            )
        }
    }
}

/**
 * The stacked paywall: offer and product in a scrolling area, then purchase in
 * a bounded scroll area below.
 */
@Composable
private fun PaywallColumn(
    viewportHeight: Dp,
    horizontal: Dp,
    offer: @Composable ColumnScope.() -> Unit,
    product: @Composable () -> Unit,
    purchase: @Composable () -> Unit,
    modifier: Modifier,
) {
    Column(modifier = modifier) {
        // The scroll state is held here so the divider below can read canScrollForward.
        val offerScroll = rememberScrollState()
        // Weighted children are measured after the unweighted ones. The purchase box and divider
        // take their height first, and the offer area gets the rest. In a 700dp viewport, purchase
        // stays within 350dp.
        Column(
            modifier =
                Modifier.weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(offerScroll)
                    .padding(horizontal = horizontal)
                    .padding(top = PANE_TOP, bottom = VpnSpacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Offer and product share one width-capped column so their edges line up.
            Column(modifier = Modifier.paywallColumn()) {
                offer()
                Spacer(Modifier.height(VpnSpacing.xxl))
                product()
            }
        }
        // Shows only while the content above can scroll further.
        HorizontalDivider(
            color = if (offerScroll.canScrollForward) vpnColors().divider else Color.Transparent
        )
        // The purchase section sizes to its content, capped at a fraction of the viewport height.
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(max = viewportHeight * PURCHASE_MAX_HEIGHT_FRACTION)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = horizontal)
                    .padding(top = VpnSpacing.md, bottom = VpnSpacing.lg),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Keep controls at full content width, anchored to the top start.
            Box(
                modifier = Modifier.paywallColumn(),
                contentAlignment = Alignment.TopStart,
            ) {
                purchase()
            }
        }
    }
}

/**
 * Desktop paywall: two panes side by side at a capped width. The left pane holds
 * the offer with the purchase section below it, the right pane the product.
 */
@Composable
private fun PaywallPanes(
    viewportWidth: Dp,
    viewportHeight: Dp,
    offer: @Composable ColumnScope.() -> Unit,
    product: @Composable () -> Unit,
    purchase: @Composable () -> Unit,
) {
    // Each pane gets half of what is left after the two side gutters and the gap, capped at
    // PANE_MAX_WIDTH. A 1000dp viewport gives (1000 - 80 - 48) / 2 = 436dp, and 760dp gives 316dp.
    // The lower bound keeps the width from going negative.
    val paneWidth = ((viewportWidth - PANE_GUTTER * 2 - PANE_GAP) / 2).coerceIn(0.dp, PANE_MAX_WIDTH)
    // This matches the Row's top and bottom padding, so the product pane's minimum height equals
    // the space the Row leaves. The floor at 0dp stops a short viewport from producing a negative
    // minimum.
    val paneHeight = (viewportHeight - PANE_TOP - VpnSpacing.xxl).coerceAtLeast(0.dp)
    Row(
        Modifier.fillMaxSize().padding(top = PANE_TOP, bottom = VpnSpacing.xxl),
        horizontalArrangement = Arrangement.spacedBy(PANE_GAP, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // Left pane: offer and purchase, centred vertically as one group.
        Column(
            Modifier.width(paneWidth).fillMaxHeight(),
            verticalArrangement = Arrangement.Center,
        ) {
            // The scroll state is held here so the divider below can read canScrollForward.
            val offerScroll = rememberScrollState()
            // With fill = false the offer keeps its natural height, so the left pane centres offer
            // and purchase as a group. It only shrinks and scrolls when both together exceed the
            // pane height.
            Column(
                Modifier.weight(1f, fill = false).fillMaxWidth().verticalScroll(offerScroll)
            ) {
                offer()
            }
            HorizontalDivider(
                color = if (offerScroll.canScrollForward) vpnColors().divider else Color.Transparent
            )
            // The top padding sits outside the height cap, so this box can reach the cap plus
            // VpnSpacing.xl. An 800dp viewport caps the scrolling part at 480dp.
            Box(
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(top = VpnSpacing.xl)
                        .heightIn(max = viewportHeight * PANE_PURCHASE_MAX_HEIGHT_FRACTION)
                        .verticalScroll(rememberScrollState()),
                contentAlignment = Alignment.TopStart,
            ) {
                purchase()
            }
        }
        Column(
            Modifier.width(paneWidth)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .heightIn(min = paneHeight),
            verticalArrangement = Arrangement.Center,
        ) {
            product()
        }
    }
}

/** Caps a section to the content width while filling the available width. */
private fun Modifier.paywallColumn() = widthIn(max = VpnContentWidth.max).fillMaxWidth()

/**
 * Paywall close affordance: an icon button that requests initial focus when
 * [initialFocus] is set.
 */
@Composable
private fun PaywallCloseButton(onDismiss: () -> Unit, modifier: Modifier, initialFocus: Boolean) {
    // The requester is remembered so the one attached to the button survives recomposition.
    val focus = remember { FocusRequester() }
    val colors = vpnColors()
    IconButton(onClick = onDismiss, modifier = modifier.padding(VpnSpacing.sm).focusRequester(focus)) {
        Icon(
            imageVector = HugeIcons.Cancel01,
            contentDescription = stringResource(Res.string.error_action_dismiss),
            modifier = Modifier.size(VpnIconSize.md),
            tint = colors.textPrimary,
        )
    }
    // This runs after composition, once the requester is attached, and again whenever initialFocus
    // changes. Touch layouts never take focus here.
    LaunchedEffect(initialFocus) {
        if (initialFocus) focus.requestFocus()
    }
}
