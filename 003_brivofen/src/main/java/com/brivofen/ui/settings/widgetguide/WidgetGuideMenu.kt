/*
 * Draws the quick-actions menu card for the widget guide: a row of widget-size glyphs, a thick
 * divider, an edit-home row with a phone icon, a thin divider, and a remove-app row in the error
 * color. Its whole appearance follows two scene values, lift and contentAlpha, which are read
 * inside the graphics layer. QuickActionsMenu builds one SizeGlyphSlot per enum entry and one
 * MenuRow per action. Position and size come from shared constants such as MENU_X and MENU_WIDTH.
 */
package com.brivofen.ui.settings.widgetguide

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.smartphone
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.widget_guide_menu_edit_home
import com.brivofen.ui.resources.widget_guide_menu_remove_app
import org.jetbrains.compose.resources.stringResource

/** Quick-actions menu card: widget-size row, divider, Edit home screen,
 *  divider, Remove app. */
@Composable
internal fun QuickActionsMenu(scene: WidgetGuideScene) {
    val c = vpnColors()
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val shape = RoundedCornerShape(MENU_CORNER)
    Column(
        modifier = Modifier
            .offset(x = MENU_X, y = MENU_Y)
            .width(MENU_WIDTH)
            .graphicsLayer {
                // Scale runs linearly from 0.8 to 1 as lift goes 0 to 1, so lift 0.5 gives 0.9.
                // Alpha is the product of both values, so lift 0.5 with contentAlpha 0.6 gives
                // 0.3.
                val lift = scene.lift.value
                alpha = lift * scene.contentAlpha.value
                scaleX = 0.8f + (1f - 0.8f) * lift
                scaleY = 0.8f + (1f - 0.8f) * lift
                // The pivot is the bottom-left corner in LTR and the bottom-right in RTL, so the
                // card always grows upward from its bottom start corner.
                transformOrigin = TransformOrigin(if (isRtl) 1f else 0f, 1f)
                // The shadow also scales with lift, so a fully lowered card casts none.
                shadowElevation = 12.dp.toPx() * lift
                // this.shape is needed because the local shape val hides the layer property.
                // Setting it together with clip keeps the shadow, background and content inside
                // the rounded corners.
                this.shape = shape
                clip = true
            }
            .background(c.surface)
            .border(1.dp, c.outline, shape)
    ) {
        Row(
            Modifier.fillMaxWidth().height(SIZES_ROW_HEIGHT),
            verticalAlignment = Alignment.CenterVertically,
        ) { SizeGlyph.entries.forEach { SizeGlyphSlot(it) } }
        // This divider is SECTION_GAP tall, which sets the size row apart; the one between the two
        // actions is only 1dp.
        Box(Modifier.fillMaxWidth().height(SECTION_GAP).background(c.divider))
        MenuRow(
            label = stringResource(Res.string.widget_guide_menu_edit_home),
            ink = c.textPrimary,
        ) {
            Icon(
                imageVector = HugeIcons.smartphone,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = c.textPrimary,
            )
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.divider))
        MenuRow(
            label = stringResource(Res.string.widget_guide_menu_remove_app),
            ink = c.statusErrorInk,
        ) {
            // Minus-in-circle glyph, same color as the label.
            Box(
                Modifier.size(12.dp).border(1.3.dp, c.statusErrorInk, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Box(Modifier.size(width = 6.dp, height = 1.3.dp).background(c.statusErrorInk))
            }
        }
    }
}

@Composable
private fun SizeGlyphSlot(glyph: SizeGlyph) {
    val c = vpnColors()
    // Only LARGE is drawn at 25% alpha; every other glyph uses full text color.
    val ink = if (glyph == SizeGlyph.LARGE) c.textPrimary.copy(alpha = 0.25f)
    else c.textPrimary
    Box(
        Modifier.width(GLYPH_SLOT).height(SIZES_ROW_HEIGHT),
        contentAlignment = Alignment.Center,
    ) {
        // Box stacks its children, so this 30x26 tile is drawn first and sits beneath the 10dp
        // square drawn after it.
        if (glyph == SizeGlyph.APP_ICON) {
            Box(
                Modifier.size(width = 30.dp, height = 26.dp)
                    .background(c.textPrimary.copy(alpha = 0.10f), RoundedCornerShape(8.dp)),
            )
        }
        // Each entry gives width, height and corner radius. MEDIUM is the only non-square glyph,
        // at 26x13.
        val (w, h, corner) = when (glyph) {
            SizeGlyph.APP_ICON -> Triple(10.dp, 10.dp, 3.dp)
            SizeGlyph.SMALL -> Triple(15.dp, 15.dp, 4.dp)
            SizeGlyph.MEDIUM -> Triple(26.dp, 13.dp, 3.5.dp)
            SizeGlyph.LARGE -> Triple(20.dp, 20.dp, 4.5.dp)
        }
        Box(Modifier.size(width = w, height = h).background(ink, RoundedCornerShape(corner)))
    }
}

@Composable
private fun MenuRow(label: String, ink: Color, icon: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(MENU_ROW_HEIGHT).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the width left over, which pins the icon to the end edge.
        // maxLines = 1 keeps long labels from growing past MENU_ROW_HEIGHT.
        Text(
            label,
            Modifier.weight(1f),
            color = ink,
            maxLines = 1,
            style = TextStyle(fontSize = 10.5.sp, fontWeight = FontWeight.Medium),
        )
        Spacer(Modifier.width(6.dp))
        icon()
    }
}
