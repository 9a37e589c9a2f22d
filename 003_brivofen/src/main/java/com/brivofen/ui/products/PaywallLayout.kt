/*
 * Lays out a fullscreen paywall dialog from three caller-supplied slots: offer, product and
 * purchase. PaywallPresentation puts PaywallBody inside PaywallWindow. PaywallBody measures the
 * inset-reduced viewport, picks either the two-pane layout or the single column, and overlays a
 * close button. One FocusRequester, created in PaywallBody, goes both to PaywallCloseButton and
 * into LocalPaywallCloseFocus, so TvFocusOnPaywallClose can pull focus back to that same button.
 * Each scrolling region owns its own ScrollState, and dividers read those states so seams appear
 * only where content is hidden.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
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
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.LocalUsesSideNavigation
import com.brivofen.ui.designsystem.TvSafeArea
import com.brivofen.ui.designsystem.TvTopAnchoredScroll
import com.brivofen.ui.designsystem.VpnContentWidth
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.requestFocusWithRetry
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.cancel01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.error_action_dismiss
import org.jetbrains.compose.resources.stringResource

/** Max height fraction the purchase panel may occupy in the one-column paywall. */
private const val PURCHASE_MAX_HEIGHT_FRACTION = 0.50f

/** Same ceiling for the purchase panel in the two-pane paywall. */
private const val PANE_PURCHASE_MAX_HEIGHT_FRACTION = 0.60f

/** Two-pane layout: minimum viewport width, pane sizes and spacing. */
private val PANES_MIN_WIDTH = 760.dp
/**
 * Caps each pane's content width. For a 1280dp viewport, (1280 - 40*2 - 48) / 2 = 576dp, which is
 * coerced down to 520dp. At the 760dp threshold the same formula gives 316dp.
 */
private val PANE_MAX_WIDTH = 520.dp
private val PANE_GAP = 48.dp
private val PANE_GUTTER = 40.dp
/** Horizontal room each pane keeps around its content, so focus glows are not clipped. */
private val PANE_GLOW_ROOM = 24.dp
/**
 * Top edge of the paywall content: the top padding of the panes and the height of the one-column
 * header strip.
 */
val PANE_TOP = 56.dp

/**
 * The close button's focus requester, provided by [PaywallBody] so other focus owners can move
 * focus to it. Null outside the paywall.
 */
val LocalPaywallCloseFocus = staticCompositionLocalOf<FocusRequester?> { null }

/** Opens the paywall in a fullscreen window hosting [PaywallBody]. */
@Composable
fun PaywallPresentation(
    onDismiss: () -> Unit,
    offer: @Composable ColumnScope.() -> Unit,
    product: @Composable () -> Unit,
    purchase: @Composable () -> Unit,
) = PaywallWindow(onDismiss) { PaywallBody(onDismiss, offer, product, purchase) }

/** Opaque fullscreen dialog window; callers supply the paywall body through [content]. */
@Composable
fun PaywallWindow(onDismissRequest: () -> Unit, content: @Composable () -> Unit) {
    Dialog(onDismissRequest = onDismissRequest, properties = fullscreenDialogProperties) {
        EnsureFullscreenDialogWindow()
        // The Surface fills the dialog and paints the theme background, so nothing behind the
        // dialog shows through.
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            content()
        }
    }
}

/**
 * The paywall body inside [PaywallWindow], with a close button.
 * With side navigation or on TV, a viewport at least [PANES_MIN_WIDTH] wide splits the body into
 * separately scrollable offer and product panes; otherwise it is a single column.
 */
@Composable
fun PaywallBody(
    onDismiss: () -> Unit,
    offer: @Composable ColumnScope.() -> Unit,
    product: @Composable () -> Unit,
    purchase: @Composable () -> Unit,
) {
    PaywallTheme {
        Box(modifier = Modifier.fillMaxSize()) {
            val isDesktop = LocalUsesSideNavigation.current
            val isTv = LocalIsTv.current
            // usesInset drives four choices below: whether panes are allowed, the wider xxl column
            // padding, TopEnd rather than TopStart for the close button, and whether the close
            // button takes focus on open.
            val usesInset = isDesktop || isTv
            // Safe drawing insets everywhere, plus the TV safe area on TV.
            val safeFrame = Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(
                    horizontal = if (isTv) TvSafeArea.horizontal else 0.dp,
                    vertical = if (isTv) TvSafeArea.vertical else 0.dp,
                )
            // Remembered so the same requester survives recomposition. The provided local and the
            // button's focusRequester modifier must refer to one object for outside focus moves to
            // land on the button.
            val closeFocus = remember { FocusRequester() }
            // The close button is declared after this block in the same Box, so it draws above
            // whichever layout is chosen.
            CompositionLocalProvider(LocalPaywallCloseFocus provides closeFocus) {
                // safeFrame is applied before BoxWithConstraints measures, so maxWidth and
                // maxHeight are the space left after insets and the TV safe area. The pane
                // threshold and both purchase height caps use these reduced sizes.
                BoxWithConstraints(modifier = Modifier.fillMaxSize().then(safeFrame)) {
                    // Without side navigation and off TV, the column is always used however wide
                    // the screen is.
                    if (usesInset && maxWidth >= PANES_MIN_WIDTH) {
                        PaywallPanes(maxWidth, maxHeight, offer, product, purchase)
                    } else {
                        val horizontal = if (usesInset) VpnSpacing.xxl else VpnScreenPadding.horizontal
                        PaywallColumn(maxHeight, horizontal, offer, product, purchase, Modifier.fillMaxSize())
                    }
                }
            }
            // Desktop and TV open with the close button focused.
            PaywallCloseButton(
                onDismiss = onDismiss,
                modifier = Modifier.align(if (usesInset) Alignment.TopEnd else Alignment.TopStart).then(safeFrame),
                initialFocus = usesInset,
                focus = closeFocus,
            )
        }
    }
}

/**
 * One-column paywall: a header strip, the scrolling offer and product, and below them the purchase
 * panel, which scrolls on its own once it reaches its height cap.
 */
@Composable
private fun PaywallColumn(
    viewportHeight: Dp,
    horizontal: Dp,
    offer: @Composable ColumnScope.() -> Unit,
    product: @Composable () -> Unit,
    purchase: @Composable () -> Unit,
    modifier: Modifier,
) = Column(modifier = modifier) {
    // This state is shared by the scrolling body and both dividers. The top seam appears once the
    // body can scroll back, and the bottom seam appears while it can scroll forward.
    val scroll = rememberScrollState()
    // A fixed PANE_TOP strip sits above the scrolling body and holds only the seam divider at its
    // bottom edge.
    Box(
        modifier = Modifier.fillMaxWidth().height(PANE_TOP),
        contentAlignment = Alignment.TopStart,
    ) {
        HorizontalDivider(
            modifier = Modifier.align(Alignment.BottomCenter),
            // The seam shows only once the body has scrolled beneath the header strip.
            color = if (scroll.canScrollBackward) vpnColors().divider else Color.Transparent,
        )
    }
    // Column measures unweighted children first. The header strip and the capped purchase panel
    // therefore take their heights, and this weighted body gets whatever is left. The padding is
    // applied after verticalScroll, so it scrolls with the content.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(scroll)
            .padding(horizontal = horizontal)
            .padding(bottom = VpnSpacing.lg),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // paywallColumn caps the width, and the parent's CenterHorizontally centers the capped
        // column on wide screens.
        Column(modifier = Modifier.paywallColumn()) {
            offer()
            Spacer(modifier = Modifier.height(VpnSpacing.xxl))
            product()
        }
    }
    // This seam separates the body from the purchase panel.
    HorizontalDivider(
        color = if (scroll.canScrollForward) vpnColors().divider else Color.Transparent,
    )
    // For an 800dp viewport the panel may be at most 400dp tall. Taller purchase content scrolls
    // inside this Box with its own remembered state, while the body above keeps its own scroll.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = viewportHeight * PURCHASE_MAX_HEIGHT_FRACTION)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = horizontal)
            .padding(top = VpnSpacing.lg, bottom = VpnSpacing.lg),
        contentAlignment = Alignment.TopCenter,
    ) {
        // contentAlignment TopCenter centers the width-capped purchase content horizontally.
        Box(modifier = Modifier.paywallColumn()) {
            purchase()
        }
    }
}

/**
 * Wide two-pane paywall: offer and purchase on the left, product on the right, each pane
 * scrolling on its own.
 */
@Composable
private fun PaywallPanes(
    viewportWidth: Dp,
    viewportHeight: Dp,
    offer: @Composable ColumnScope.() -> Unit,
    product: @Composable () -> Unit,
    purchase: @Composable () -> Unit,
) {
    // Both outer gutters and the gap are subtracted before halving. The coercion keeps the width
    // from going negative and stops it growing past PANE_MAX_WIDTH.
    val paneWidth = ((viewportWidth - PANE_GUTTER * 2 - PANE_GAP) / 2).coerceIn(0.dp, PANE_MAX_WIDTH)
    // The result is the minimum height of the product pane. The Row's bottom padding and the
    // pane's PANE_TOP top padding take those amounts from the viewport. coerceAtLeast(0.dp) keeps
    // very short viewports from producing a negative minimum.
    val paneHeight = (viewportHeight - PANE_TOP - VpnSpacing.xxl).coerceAtLeast(0.dp)
    // On TV the left pane starts at the top; elsewhere it starts at PANE_TOP.
    val startTop = if (LocalIsTv.current) 0.dp else PANE_TOP

    // CenterHorizontally centers the pair of panes, so width beyond the two panes becomes equal
    // outer margins.
    Row(
        modifier = Modifier.fillMaxSize().padding(bottom = VpnSpacing.xxl),
        // Each pane adds PANE_GLOW_ROOM on both sides, so the visible gap stays PANE_GAP.
        horizontalArrangement = Arrangement.spacedBy(PANE_GAP - PANE_GLOW_ROOM * 2, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.Top,
    ) {
        // With Arrangement.Center, offer and purchase sit vertically centered when they fit. On
        // TV, startTop is 0, so this pane uses the full height.
        Column(
            modifier = Modifier
                .width(paneWidth + PANE_GLOW_ROOM * 2)
                .fillMaxHeight()
                .padding(top = startTop),
            verticalArrangement = Arrangement.Center,
        ) {
            // The same scroll state feeds TvTopAnchoredScroll and the seam divider below.
            val scroll = rememberScrollState()
            // weight(1f, fill = false) lets the offer take no more than the height left after the
            // divider and purchase panel, and no more than its content needs. Taller offer content
            // scrolls instead of pushing the purchase panel out of view.
            val leftPaneModifier = Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .verticalScroll(scroll)
                .padding(horizontal = PANE_GLOW_ROOM)
            TvTopAnchoredScroll(scroll) {
                Column(modifier = leftPaneModifier) { offer() }
            }
            // The seam shows only while the offer has more content below.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = PANE_GLOW_ROOM),
                color = if (scroll.canScrollForward) vpnColors().divider else Color.Transparent,
            )
            // The cap uses the full viewport height, not paneHeight. A 1000dp viewport allows
            // 600dp, and beyond that the purchase content scrolls on its own.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = viewportHeight * PANE_PURCHASE_MAX_HEIGHT_FRACTION)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = PANE_GLOW_ROOM)
                    .padding(top = VpnSpacing.xl),
            ) {
                purchase()
            }
        }
        // The product pane is at least the available pane height, so short content stays centered.
        Column(
            modifier = Modifier
                .width(paneWidth + PANE_GLOW_ROOM * 2)
                .fillMaxHeight()
                .padding(top = PANE_TOP)
                .verticalScroll(rememberScrollState())
                .heightIn(min = paneHeight)
                .padding(horizontal = PANE_GLOW_ROOM),
            verticalArrangement = Arrangement.Center,
        ) {
            // The top padding sits outside verticalScroll, so the PANE_TOP offset stays fixed
            // while the product scrolls. heightIn(min = paneHeight) sits inside the scroll, so it
            // sets the scrollable content's minimum height.
            product()
        }
    }
}

/** Fills the width up to the design system's maximum content width. */
private fun Modifier.paywallColumn(): Modifier = this.widthIn(max = VpnContentWidth.max).fillMaxWidth()

/**
 * Icon button that calls onDismiss and carries the given FocusRequester. When the caller passes
 * none, the default remembered requester is used only by this button. With initialFocus true, the
 * button requests focus after composition, once the focusRequester modifier is attached.
 */
@Composable
fun PaywallCloseButton(
    onDismiss: () -> Unit,
    modifier: Modifier,
    initialFocus: Boolean,
    focus: FocusRequester = remember { FocusRequester() },
) {
    val colors = vpnColors()
    val isTv = LocalIsTv.current
    // The caller's modifier, which carries alignment and the safe frame, goes first. The sm
    // padding comes next, and the focus ring and focusRequester follow, so they apply inside that
    // padding.
    IconButton(
        onClick = onDismiss,
        modifier = modifier
            .padding(VpnSpacing.sm)
            .tvFocusRing(shape = CircleShape)
            .focusRequester(focus),
    ) {
        Icon(
            imageVector = HugeIcons.cancel01,
            contentDescription = stringResource(Res.string.error_action_dismiss),
            modifier = Modifier.size(VpnIconSize.md),
            tint = colors.textPrimary,
        )
    }
    // On TV the focus request is retried; elsewhere it is a single request.
    LaunchedEffect(initialFocus) {
        // The effect is keyed on initialFocus, so it runs again only when that flag changes. If
        // the flag is false, it does nothing.
        if (initialFocus) {
            if (isTv) focus.requestFocusWithRetry() else focus.requestFocus()
        }
    }
}

/** On TV, moves focus to the paywall close button when one is provided. */
@Composable
fun TvFocusOnPaywallClose() {
    // Outside PaywallBody this is null, and the ?. call below then makes the effect do nothing.
    val focus = LocalPaywallCloseFocus.current
    val isTv = LocalIsTv.current
    // Keying on both values restarts the request if a different requester is provided or the TV
    // flag changes.
    LaunchedEffect(focus, isTv) {
        if (isTv) focus?.requestFocusWithRetry()
    }
}
