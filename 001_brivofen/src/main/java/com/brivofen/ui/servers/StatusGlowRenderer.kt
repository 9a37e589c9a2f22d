/*
 * Draws an animated glow around the bounds of a DrawScope. drawStatusGlow turns cover, morph and
 * strength into a visibility factor. When colorMeshSupported is true, it builds and draws mesh
 * layers along two perimeters: an inner one whose height shrinks by the dock inset as morph rises,
 * and an outer one at full size. Otherwise it strokes a single rounded rectangle. Each perimeter
 * is laid out before the layers built on it, and every layer is rebuilt on each draw from its
 * perimeter, extent, alpha, palette and elapsed phase.
 */
package com.brivofen.ui.servers

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.brivofen.ui.designsystem.VpnRadius

class StatusGlowRenderer {

    val glowPalette = GlowPalette()
    val rimPalette = GlowPalette()

    private val outer = GlowPerimeter()
    private val inner = GlowPerimeter()

    /**
     * Each layer is sized from the count of the perimeter it is later built on, so pairs must not
     * be mixed.
     */
    private val auraOut = GlowLayer(AURA_OUT, outer.count)
    private val sheenOut = GlowLayer(SHEEN_OUT, outer.count)

    private val auraIn = GlowLayer(AURA_IN, inner.count)
    private val sheenIn = GlowLayer(SHEEN_IN, inner.count)

    private val rim = GlowLayer(RIM, outer.count)

    fun DrawScope.drawStatusGlow(
        phase: Float,
        morph: Float,
        cover: Float,
        dockInsetPx: Float,
        strength: Float = 1f,
    ) {
        // Cover mutes the glow only while morph is low; with cover 1, morph 0.5 and strength 1,
        // muted is 0.5 and appear is 0.5.
        val muted = cover * (1f - morph)
        val appear = (1f - muted) * strength
        if (appear <= 0f || size.width <= 0f || size.height <= 0f) return

        val baseRadius = VpnRadius.mapSurface.toPx() * (1f - morph)
        // The corner radius is capped at half the shorter side so the corners cannot overlap; a
        // 300×80 px area caps it at 40.
        val radius = baseRadius.coerceAtMost(minOf(size.width, size.height) / 2f)
        // The outer rim fades with morph, so at morph 1 only the inward layers can draw.
        val rimMul = appear * (1f - morph)

        if (colorMeshSupported) {
            drawInward(phase, morph, appear, radius, dockInsetPx)
            if (rimMul > 0f) drawOutward(phase, rimMul, radius)
        } else if (rimMul > 0f) {
            drawFallbackRim(radius, rimMul)
        }
    }

    private fun DrawScope.drawInward(
        elapsed: Float,
        morph: Float,
        appear: Float,
        radius: Float,
        dockInsetPx: Float,
    ) {
        // With height 800, inset 120 and morph 0.5, the inner rail is 740 tall.
        val innerHeight = size.height - dockInsetPx * morph
        if (innerHeight <= 0f) return
        // The radius is clamped again because the reduced height can be shorter than the width.
        inner.layout(size.width, innerHeight, radius.coerceAtMost(minOf(size.width, innerHeight) / 2f))

        val auraExtent = lerp(AURA_IN_EXTENT, AURA_IN_EXTENT_EXPANDED, morph).toPx()
        drawLayer(
            auraIn, inner, auraExtent,
            appear * lerp(0.34f, 0.56f, morph),
            glowPalette, elapsed,
        )

        val sheenExtent = lerp(SHEEN_IN_EXTENT, SHEEN_IN_EXTENT_EXPANDED, morph).toPx()
        drawLayer(
            sheenIn, inner, sheenExtent,
            appear * lerp(0.45f, 0.80f, morph),
            glowPalette, elapsed,
        )
    }

    private fun DrawScope.drawOutward(
        elapsed: Float,
        rimMul: Float,
        radius: Float,
    ) {
        outer.layout(size.width, size.height, radius)

        drawLayer(auraOut, outer, AURA_OUT_EXTENT.toPx(), 0.72f * rimMul, glowPalette, elapsed)
        drawLayer(sheenOut, outer, SHEEN_OUT_EXTENT.toPx(), 0.85f * rimMul, glowPalette, elapsed)
        drawLayer(rim, outer, RIM_WIDTH.toPx(), 0.95f * rimMul, rimPalette, elapsed)
    }

    private fun DrawScope.drawLayer(
        layer: GlowLayer,
        rail: GlowPerimeter,
        extentPx: Float,
        alpha: Float,
        palette: GlowPalette,
        elapsed: Float,
    ) {
        // Near-invisible layers skip both the mesh rebuild and the draw.
        if (alpha <= 0.004f) return
        layer.build(rail, extentPx, alpha, palette, elapsed)
        drawColorMesh(layer.positions, layer.colors, layer.indices)
    }

    private fun DrawScope.drawFallbackRim(radius: Float, rimMul: Float) {
        if (rimMul <= 0f) return
        val stroke = RIM_WIDTH.toPx()
        // The alpha byte is forced opaque so that the visible opacity comes only from the alpha
        // argument below.
        val tint = Color(rimPalette.rgbAt(0f) or 0xFF000000.toInt())
        val offset = Offset(stroke / 2f, stroke / 2f)
        // Inset by half the stroke width on each side so that the stroke stays inside the drawing
        // bounds.
        val size = Size(this.size.width - stroke, this.size.height - stroke)
        val clipRadius = (radius - stroke / 2f).coerceAtLeast(0f)
        drawRoundRect(
            color = tint,
            topLeft = offset,
            size = size,
            cornerRadius = CornerRadius(clipRadius, clipRadius),
            style = Stroke(width = stroke),
            alpha = 0.95f * rimMul,
        )
    }
}
