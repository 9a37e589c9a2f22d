/*
 * Draws a status glow along the border of the draw area, where morph blends from a rounded frame
 * with outside glow toward square corners with only the inward glow. drawStatusGlow clamps the
 * corner radius and computes the outside alpha. It then runs the inward and outward mesh passes,
 * or the flat fallback rim when meshes aren't supported. Each mesh pass lays out one of two reused
 * perimeters, then rebuilds and draws its GlowLayer objects through drawLayer. Every draw
 * overwrites that shared mutable state.
 */
package com.brivofen.ui.servers

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import com.brivofen.ui.designsystem.VpnRadius

import kotlin.math.min

/**
 * Paints a status-colored glow around the border of the draw area: an inward aura and sheen, plus
 * an outward bloom, sheen and rim, each drawn as a color mesh walked along the perimeter. Where
 * color meshes aren't supported, only a flat rim stroke is drawn.
 */
class StatusGlowRenderer {

    /** Palette for the aura and sheen layers. */
    val glowPalette = GlowPalette()

    /** Palette for the rim layer. */
    val rimPalette = GlowPalette()

    /**
     * Phase is passed unchanged to every layer build, morph is used as a 0..1 blend for corners,
     * extents and alphas, and strength scales every alpha. Example: morph 0.5 halves the base
     * radius and gives an outsideAlpha of half the strength.
     */
    fun DrawScope.drawStatusGlow(phase: Float, morph: Float, strength: Float = 1f) {
        // Zero or negative strength draws nothing, not even the fallback rim.
        if (strength <= 0f) return
        val size = this.size
        // An area with no width or height has nothing to outline, so the method returns early.
        if (size.width <= 0f || size.height <= 0f) return
        // Corner radius shrinks from mapSurface to 0 as morph goes from 0 to 1, capped at half the
        // shorter side.
        val baseRadius = VpnRadius.mapSurface.toPx() * (1f - morph)
        // Example: for a 300×100 area the radius is capped at 50px, whatever the token's size.
        val innerRadius = baseRadius.coerceAtMost(min(size.width, size.height) / 2f)
        val outsideAlpha = strength * (1f - morph) // fades out completely as morph reaches 1

        // Inward layers are drawn whenever meshes are supported, even at morph 1, where
        // outsideAlpha is zero and the outward layers are skipped.
        if (colorMeshSupported) {
            drawInward(this, phase, morph, strength, innerRadius)
            if (outsideAlpha > 0f) drawOutward(this, phase, outsideAlpha, innerRadius)
        } else if (outsideAlpha > 0f) {
            // No mesh support — keep the rim so there is still a colored border.
            drawFallbackRim(this, innerRadius, outsideAlpha)
        }
    }

    // ── Mesh layers ───────────────────────────────────────────────────────────

    /** Perimeter used by the outward layers and the rim. */
    private val outer = GlowPerimeter()
    /** Perimeter used by the inward layers. */
    private val inner = GlowPerimeter()

    /**
     * Each layer is sized from its perimeter's count when constructed. Kotlin initializes
     * properties in declaration order, so outer and inner must stay declared above these fields.
     */
    private val auraOut = GlowLayer(AURA_OUT, outer.count)
    private val sheenOut = GlowLayer(SHEEN_OUT, outer.count)
    private val auraIn = GlowLayer(AURA_IN, inner.count)
    private val sheenIn = GlowLayer(SHEEN_IN, inner.count)

    /** Bright rim layer on the outer perimeter. */
    private val rim = GlowLayer(RIM, outer.count)

    private fun drawInward(scope: DrawScope, phase: Float, morph: Float, strength: Float, radius: Float) {
        val size = scope.size
        inner.layout(size.width, size.height, radius.coerceAtMost(min(size.width, size.height) / 2f))

        // Wide soft aura reaching inward from the edge.
        val auraExtent = with(scope) { lerp(AURA_IN_EXTENT, AURA_IN_EXTENT_EXPANDED, morph).toPx() }
        // Extent and alpha both grow with morph: the aura alpha is 0.34 × strength at morph 0 and
        // 0.56 × strength at morph 1.
        drawLayer(scope, auraIn, inner, auraExtent, strength * lerp(AURA_IN_ALPHA, AURA_IN_ALPHA_EXPANDED, morph), glowPalette, phase)
        // Tighter, brighter sheen hugging the edge itself.
        val sheenExtent = with(scope) { lerp(SHEEN_IN_EXTENT, SHEEN_IN_EXTENT_EXPANDED, morph).toPx() }
        drawLayer(scope, sheenIn, inner, sheenExtent, strength * lerp(SHEEN_IN_ALPHA, SHEEN_IN_ALPHA_EXPANDED, morph), glowPalette, phase)
    }

    private fun drawOutward(scope: DrawScope, phase: Float, outsideAlpha: Float, radius: Float) {
        val size = scope.size
        // Here the radius is used as given, relying on the cap already applied in drawStatusGlow.
        outer.layout(size.width, size.height, radius)

        // Outside the edge: a soft bloom, with a narrower, brighter sheen right next to the edge.
        drawLayer(scope, auraOut, outer, with(scope) { AURA_OUT_EXTENT.toPx() }, outsideAlpha * AURA_OUT_ALPHA, glowPalette, phase)
        // Later layers paint over earlier ones, so the sheen lands on the bloom and the rim, drawn
        // last with its own palette, sits on top.
        drawLayer(scope, sheenOut, outer, with(scope) { SHEEN_OUT_EXTENT.toPx() }, outsideAlpha * SHEEN_OUT_ALPHA, glowPalette, phase)
        // The rim itself.
        drawLayer(scope, rim, outer, with(scope) { RIM_WIDTH.toPx() }, outsideAlpha * RIM_ALPHA, rimPalette, phase)
    }

    /**
     * Rebuilds one layer for the given perimeter, extent, alpha, palette and phase, then draws its
     * mesh. Layers with a near-zero alpha are skipped.
     */
    private fun drawLayer(
        scope: DrawScope,
        layer: GlowLayer,
        rail: GlowPerimeter,
        extentPx: Float,
        alpha: Float,
        palette: GlowPalette,
        phase: Float,
    ) {
        // Layers below about 0.4% alpha would be near-invisible, so both their rebuild and their
        // draw are skipped.
        if (alpha <= ALPHA_EPSILON) return
        // build refills the layer's positions, colors and indices in place, so it must run before
        // they are read for drawing.
        layer.build(rail, extentPx, alpha, palette, phase)
        scope.drawColorMesh(layer.positions, layer.colors, layer.indices)
    }

    // ── Fallback without mesh support: one flat rim stroke ───────────────────
    private fun drawFallbackRim(scope: DrawScope, innerRadius: Float, outsideAlpha: Float) {
        if (outsideAlpha <= 0f) return
        val inset = with(scope) { RIM_WIDTH.toPx() }
        // Takes the rim palette's RGB at position 0 and ORs in a full alpha byte so the color is
        // opaque. Visible transparency then comes only from the alpha argument of drawRoundRect.
        val color =
            rimPalette
                .rgbAt(0f)
                .let { Color(OPAQUE or it) }
        val size = scope.size
        // A stroke is centered on its path, so insetting by half the width keeps the whole stroke
        // inside the bounds. The corner radius shrinks by that same half-width, floored at zero.
        // Example: a 4px width with a 10px radius gives a 2px inset and an 8px corner.
        scope.drawRoundRect(
            color = color,
            topLeft = Offset(inset / 2f, inset / 2f),
            size = Size(size.width - inset, size.height - inset),
            cornerRadius = CornerRadius((innerRadius - inset / 2f).coerceAtLeast(0f)),
            style = Stroke(width = inset),
            alpha = RIM_ALPHA * outsideAlpha,
        )
    }
}
