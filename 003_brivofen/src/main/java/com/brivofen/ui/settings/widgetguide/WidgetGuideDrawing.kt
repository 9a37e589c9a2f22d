/*
 * Renders the widget guide's phone scene: a stub home-screen grid that blurs behind a scrim, a
 * vault tile that morphs from launcher icon into a mini server widget, a quick-actions menu, a
 * full-size gesture layer and a mock finger drawn as an overlay. Every moving quantity is read
 * from the scene's animated values (lift, morph, press, contentAlpha and the finger track). These
 * are read inside graphicsLayer, offset, layout and draw lambdas, so changes reach placement and
 * drawing without recomposing these functions. Sizes and positions come from the shared geometry
 * helpers and constants used below.
 */
package com.brivofen.ui.settings.widgetguide

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import com.brivofen.ui.components.PhoneSceneCanvas
import com.brivofen.ui.components.PhoneSceneGeometry
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_logo
import com.brivofen.ui.resources.servers_not_protected
import com.brivofen.ui.resources.widget_guide_mock_connect
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Draws the animated phone scene described by [scene]: a stub home screen,
 * the vault tile morphing into its widget, the quick-actions menu, a gesture
 * layer and the mock finger.
 */
@Composable
fun WidgetGuideCanvas(scene: WidgetGuideScene) {
    // The remembered coroutine scope and the current layout direction are captured during
    // composition and handed to the gesture modifier, whose callbacks run outside composition.
    val scope = rememberCoroutineScope()
    val layoutDirection = LocalLayoutDirection.current
    // Content children stack in declaration order, so the tile draws over the home screen, the
    // menu over the tile, and the gesture box over all of them.
    PhoneSceneCanvas(
        viewport = WIDGET_GUIDE_VIEWPORT,
        screen = {
            HomeScreen(scene)
            VaultTile(scene)
            QuickActionsMenu(scene)
            // The gesture layer sits above everything else in the scene.
            Box(modifier = Modifier.matchParentSize().widgetGuideGestures(scene, scope, layoutDirection))
        },
        finger = { GuideFinger(scene) },
    )
}

/**
 * The stub grid is 4 by 4, so tones run from 0 to 15 as row * 4 + column.
 */
private const val STUB_GRID_ROWS = 4
private const val STUB_GRID_COLUMNS = 4

@Composable
private fun BoxScope.HomeScreen(scene: WidgetGuideScene) {
    val colors = vpnColors()
    // The home screen blurs in proportion to the lift.
    Box(
        modifier =
            Modifier
                .matchParentSize()
                .graphicsLayer {
                    // The radius scales linearly with lift: at lift 0.5 it is half of
                    // BACKGROUND_BLUR in pixels. Below one pixel the effect is set to null, so
                    // lift 0 applies no blur at all.
                    val radius = BACKGROUND_BLUR.toPx() * scene.lift.value
                    renderEffect =
                        if (radius >= 1f) {
                            // Clamp tiling repeats edge pixels, so the blur does not pull
                            // transparency in at the screen border.
                            BlurEffect(radius, radius, TileMode.Clamp)
                        } else {
                            null
                        }
                }.background(
                    Brush.verticalGradient(
                        0f to colors.accentContainer,
                        1f to colors.background,
                    ),
                ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Cell (2, 0) stays empty; the vault tile is drawn as its own element.
        repeat(STUB_GRID_ROWS) { row ->
            repeat(STUB_GRID_COLUMNS) { column ->
                if (row != 2 || column != 0) {
                    // coveredBy uses the scene size to decide whether this cell lies under the
                    // grown widget. Covered icons fade as 1 - morph, and all others stay fully
                    // opaque.
                    val covered = coveredBy(scene.size, row, column)
                    // The tone index picks the tint; cell (1, 2) gets tone 6, which StubIcon maps
                    // through 6 % 5 to tint 1.
                    StubIcon(
                        tone = row * STUB_GRID_COLUMNS + column,
                        modifier =
                            Modifier.offset(cellX(column), cellY(row)).graphicsLayer {
                                alpha = if (covered) 1f - scene.morph.value else 1f
                            },
                    )
                }
            }
        }
    }
    // Scrim over the blurred background, fading in with the lift.
    Box(
        modifier =
            Modifier
                .matchParentSize()
                .graphicsLayer { alpha = scene.lift.value }
                .background(colors.background.copy(alpha = 0.4f)),
    )
}

/** A placeholder home-screen icon with a label bar beneath it. */
@Composable
private fun StubIcon(
    tone: Int,
    modifier: Modifier,
) {
    val colors = vpnColors()
    // Five tints cycle across sixteen tones, so the pattern shifts by one per row: tone 4 takes
    // the else branch and tone 5 wraps back to branch 0.
    val tint =
        when (tone % 5) {
            0 -> colors.statusConnected.copy(alpha = 0.3f)
            1 -> colors.textSecondary.copy(alpha = 0.3f)
            2 -> colors.accentInk.copy(alpha = 0.28f)
            3 -> colors.textSecondary.copy(alpha = 0.18f)
            else -> colors.textSecondary.copy(alpha = 0.24f)
        }
    // The column is pinned to ICON_SIZE width so the 24dp label bar centers under the square.
    Column(
        modifier = modifier.width(ICON_SIZE),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier =
                Modifier
                    .size(ICON_SIZE)
                    .background(tint, RoundedCornerShape(ICON_CORNER)),
        )
        Spacer(Modifier.height(5.dp))
        Box(
            modifier =
                Modifier
                    .size(width = 24.dp, height = 4.dp)
                    .background(colors.textSecondary.copy(alpha = 0.35f), CircleShape),
        )
    }
}

/** The vault tile: one element that grows, reshapes, and fades its launcher
 *  icon out to reveal the mini widget rendered beneath it. While pressed, the
 *  tile shrinks slightly and the logo dims. */
@Composable
private fun VaultTile(scene: WidgetGuideScene) {
    val colors = vpnColors()
    // The width is computed once from the scene size and shared by the layout lambda and
    // MiniWidget, so the fully morphed tile matches the widget content exactly.
    val widgetWidth = widgetWidth(scene.size)
    Box(
        modifier =
            Modifier
                .offset {
                    // X stays at VAULT_X while y moves from VAULT_Y at morph 0 to WIDGET_Y at
                    // morph 1.
                    IntOffset(
                        VAULT_X.roundToPx(),
                        lerp(VAULT_Y, WIDGET_Y, scene.morph.value).roundToPx(),
                    )
                }.layout { measurable, _ ->
                    // The tile is measured at the morphed size, from icon to widget.
                    val w = lerp(ICON_SIZE, widgetWidth, scene.morph.value).roundToPx()
                    val h = lerp(ICON_SIZE, WIDGET_HEIGHT, scene.morph.value).roundToPx()
                    // Fixed constraints force the child to exactly w by h whatever the parent
                    // offers, so at morph 0.5 the tile sits halfway between the icon square and
                    // the widget dimensions.
                    val placeable = measurable.measure(Constraints.fixed(w, h))
                    layout(w, h) { placeable.placeRelative(0, 0) }
                }.graphicsLayer {
                    // A full press shrinks the tile to 0.9, a full lift grows it to 1.12, and both
                    // at once give 1.02.
                    val scale = 1f - 0.100000024f * scene.press.value + 0.120000005f * scene.lift.value
                    scaleX = scale
                    scaleY = scale
                    alpha = scene.contentAlpha.value
                    // The corner radius interpolates with the size. Clipping to this shape keeps
                    // the logo and the unbounded mini widget inside the rounded tile, while the
                    // shadow grows with lift up to 10dp.
                    shape = RoundedCornerShape(lerp(ICON_CORNER, WIDGET_CORNER, scene.morph.value))
                    clip = true
                    shadowElevation = 10.dp.toPx() * scene.lift.value
                },
    ) {
        // The surface backing fades in with morph, so at morph 0 only the logo is visible.
        Box(
            modifier =
                Modifier
                    .matchParentSize()
                    .graphicsLayer { alpha = scene.morph.value }
                    .background(colors.surfaceVariant),
        )
        // Unbounded wrapContentSize lets the widget keep its full size inside the smaller tile,
        // anchored bottom-left. Its alpha ramps from 0 at morph 0.4 to 1 at morph 1, so morph 0.7
        // gives 0.5.
        MiniWidget(
            widgetWidth,
            Modifier
                .wrapContentSize(Alignment.BottomStart, unbounded = true)
                .graphicsLayer { alpha = ((scene.morph.value - 0.4f) / 0.6f).coerceIn(0f, 1f) },
        )
        // The launcher logo on the tile, fading out early in the morph. The
        // press dimming is drawn over the logo and fades out with it.
        Image(
            painter = painterResource(Res.drawable.brand_logo),
            contentDescription = null,
            modifier =
                Modifier
                    .matchParentSize()
                    .graphicsLayer { alpha = (1f - scene.morph.value * 2.5f).coerceIn(0f, 1f) }
                    .drawWithContent {
                        // The logo's alpha, 1 - 2.5 * morph, reaches zero at morph 0.4, just as
                        // the mini widget begins to appear. The black rect is drawn after the
                        // content in the same layer, so a full press darkens it by 22% and the
                        // darkening fades with the logo.
                        drawContent()
                        drawRect(Color.Black.copy(alpha = 0.22f * scene.press.value))
                    },
        )
    }
    // The launcher label under the tile; it fades out as the tile lifts or
    // morphs into the widget.
    Text(
        text = "VaultVPN",
        modifier =
            Modifier
                .offset(x = VAULT_X - 6.dp, y = VAULT_Y + ICON_SIZE + 2.dp)
                .width(ICON_SIZE + 12.dp)
                .wrapContentSize(Alignment.Center, unbounded = true)
                .graphicsLayer {
                    // Three factors multiply together, and the morph term hits zero at morph 1/3.
                    // With lift 0.5, morph 0.1 and contentAlpha 1, the label shows at 0.5 * 0.7 =
                    // 0.35.
                    alpha =
                        (1f - scene.lift.value) *
                            (1f - scene.morph.value * 3f).coerceIn(0f, 1f) *
                            scene.contentAlpha.value
                },
        color = colors.textPrimary,
        maxLines = 1,
        style = TextStyle(fontSize = 9.sp, fontWeight = FontWeight.Medium),
    )
}

/** The compact server widget: a status row, a decorative bar, and a wide
 *  connect button. */
@Composable
private fun MiniWidget(
    width: Dp,
    modifier: Modifier,
) {
    val colors = vpnColors()
    // One compact style with a fixed 10sp line height serves both the status line and the button
    // label.
    val tinyStyle = TextStyle(fontSize = 8.sp, fontWeight = FontWeight.SemiBold, lineHeight = 10.sp)
    // Rendered at the full widget size; the tile clips it while it grows.
    Column(
        modifier = modifier.requiredSize(width = width, height = WIDGET_HEIGHT).padding(8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Logo and a not-protected status line.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(Res.drawable.brand_logo),
                contentDescription = null,
                modifier =
                    Modifier
                        .size(14.dp)
                        .clip(RoundedCornerShape(4.dp)),
            )
            Spacer(Modifier.width(4.dp))
            // The status text may wrap to two lines in the narrow widget.
            Text(
                text = stringResource(Res.string.servers_not_protected),
                color = colors.statusErrorInk,
                style = tinyStyle,
                maxLines = 2,
            )
        }
        Spacer(Modifier.height(5.dp))
        // Placeholder line.
        Box(
            modifier =
                Modifier
                    .size(width = 44.dp, height = 5.dp)
                    .background(colors.textSecondary.copy(alpha = 0.45f), CircleShape),
        )
        // The weighted spacer absorbs the leftover height, pushing the connect button to the
        // bottom of the WIDGET_HEIGHT box.
        Spacer(Modifier.weight(1f))
        // Mock connect button.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(20.dp)
                    .background(colors.accent, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(Res.string.widget_guide_mock_connect),
                color = colors.onAccent,
                style = tinyStyle,
                maxLines = 1,
            )
        }
    }
}

/** The mock finger circle driven by the scene's gesture track. */
@Composable
private fun GuideFinger(scene: WidgetGuideScene) {
    // The color is read during composition because the drawBehind lambda cannot call composables.
    val textColor = vpnColors().textPrimary
    Box(
        modifier =
            Modifier
                .offset {
                    // fingerX and fingerY are taken as dp from the phone screen's origin. Half of
                    // FINGER_SIZE is subtracted so the track values mark the circle's center.
                    IntOffset(
                        (PhoneSceneGeometry.screenX + scene.fingerX.value.dp - FINGER_SIZE / 2).roundToPx(),
                        (PhoneSceneGeometry.screenY + scene.fingerY.value.dp - FINGER_SIZE / 2).roundToPx(),
                    )
                }.size(FINGER_SIZE)
                .graphicsLayer {
                    // The finger's alpha is multiplied by contentAlpha, as the tile's is, so the
                    // whole scene fades together. Scaling pivots on the circle's center.
                    alpha = scene.fingerAlpha.value * scene.contentAlpha.value
                    scaleX = scene.fingerScale.value
                    scaleY = scene.fingerScale.value
                }.drawBehind { drawCircle(color = textColor.copy(alpha = 0.2f)) }
                .border(2.dp, textColor.copy(alpha = 0.75f), CircleShape),
    )
}
