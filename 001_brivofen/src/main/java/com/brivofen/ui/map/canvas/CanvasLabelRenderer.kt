package com.brivofen.ui.map.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Draws style-driven text labels for country shapes whose centroid matches a symbol layer's
 * filter. Text is measured with Compose's [TextMeasurer], with optional `{NAME}`/`{ABBREV}`
 * templates, case transforms and width-capped word wrapping.
 *
 * A label draws only at the shape's own precomputed label point ([CountryShape.labelWorld]).
 * Shapes are tried in list order: every candidate box is tested against every label placed in the
 * same pass, earlier candidates win and later overlapping ones drop, as do boxes lying entirely off
 * the draw scope. Visibility is gated on the camera zoom against the layer's `[minZoom, maxZoom)`
 * window. Text styles are cached per quantised size and colour.
 */
class CanvasLabelRenderer(private val textMeasurer: TextMeasurer) {

    // Placed label screen boxes this pass, as a packed float array [l0,t0,r0,b0, l1,t1, ...]
    // (IDX_* offsets); the array only grows, doubling when full.
    private var placed = FloatArray(INITIAL_PLACED_CAPACITY * RECT_FLOATS)
    private var placedCount = 0

    private val styleBySizeStep = HashMap<Long, TextStyle>() // keyed by 0.5dp size step and colour

    /**
     * Draws [layer]'s labels for [frame], projecting each label point through [transform]. The
     * pass is set up only once a shape matches the layer's filter.
     */
    fun DrawScope.drawLabels(
        frame: CanvasFrame,
        layer: StyleLayer.Symbol,
        transform: ScreenTransform,
    ) {
        val shapes = frame.shapes ?: return
        val zoom = frame.camera.zoom
        // The window is half-open, so at exactly maxZoom the layer hides. The negated conjunction
        // also returns early for a NaN zoom.
        if (!(zoom >= layer.minZoom && zoom < layer.maxZoom)) return
        // A filter on a property a centroid never carries can match no shape, so the whole loop is
        // skipped.
        if (!canMatchCentroid(layer.filter)) return

        var pass: LabelPass? = null
        for (shape in shapes.all) {
            if (!centroidMatches(layer.filter, shape)) continue
            // The pass is built lazily, so a layer that matches nothing never resets the placed
            // boxes or touches the style cache.
            val current = pass ?: beginPass(this, layer, zoom, frame.viewport.density).also { pass = it }
            drawLabel(this, shape, current, transform)
        }
    }

    /** Everything shape-independent about one layer's draw, resolved once per pass. */
    private class LabelPass(
        val style: TextStyle,
        val halo: Stroke?,
        val haloColor: Color,
        val template: String,
        val transformMode: String,
        val maxWidthPx: Int,
        val paddingPx: Float,
    ) {
        /**
         * An unrecognised transform mode leaves the text unchanged. Kotlin's uppercase() and
         * lowercase() ignore the device locale.
         */
        fun textFor(shape: CountryShape): String =
            template.replace(TOKEN_NAME, shape.name)
                .replace(TOKEN_ABBREV, shape.abbrev)
                .let {
                    when (transformMode) {
                        TRANSFORM_UPPERCASE -> it.uppercase()
                        TRANSFORM_LOWERCASE -> it.lowercase()
                        else -> it
                    }
                }
    }

    /**
     * Sizes snap to the 0.5dp grid, e.g. 12.3dp becomes 12.5dp and 12.2dp becomes 12.0dp.
     */
    private fun beginPass(
        drawScope: DrawScope,
        layer: StyleLayer.Symbol,
        zoom: Double,
        density: Float,
    ): LabelPass {
        // Collisions are per layer call: labels from another layer or an earlier frame never block
        // this one. The buffer keeps its grown capacity.
        placedCount = 0
        // Quantise the size to the style cache's 0.5dp step before deriving the width cap, so the
        // style and the cap are built from one size.
        val sizeDp = quantise(layer.layout.textSizeDp.at(zoom))
        // Halo: a round stroke twice the halo width, so half of it lies outside the glyph edge.
        // Stroke width is in px.
        val haloWidthDp = quantise(layer.paint.haloWidthDp.at(zoom))
        // For the width cap, maxWidthEm 10 at 12dp and density 2 gives 240px. Longer text wraps
        // onto more lines rather than widening.
        return LabelPass(
            style = textStyle(drawScope, sizeDp, layer.paint.textColorArgb),
            halo = if (haloWidthDp > 0f) {
                // At 1.5dp and density 2 the stroke is 6px wide, reaching 3px past the glyph edge.
                Stroke(2f * haloWidthDp * density, cap = StrokeCap.Round, join = StrokeJoin.Round)
            } else {
                null
            },
            haloColor = Color(layer.paint.haloColorArgb),
            template = layer.layout.textField.at(zoom),
            transformMode = layer.layout.textTransform.at(zoom),
            maxWidthPx = ceil(layer.layout.maxWidthEm * sizeDp * density).toInt(),
            paddingPx = 2f * density,
        )
    }

    private fun drawLabel(
        drawScope: DrawScope,
        shape: CountryShape,
        pass: LabelPass,
        transform: ScreenTransform,
    ) {
        val text = pass.textFor(shape)
        // Empty text claims no box, so it cannot push a later label out.
        if (text.isEmpty()) return

        // Measure once, then cull by the bounding box before painting — only survivors are
        // worth a draw call.
        val layout = textMeasurer.measure(
            text = text,
            style = pass.style,
            softWrap = true,
            constraints = Constraints(maxWidth = pass.maxWidthPx),
        )
        val centre = transform.toScreen(shape.labelWorld.x, shape.labelWorld.y)
        // The box is centred on the projected label point, so extra wrapped lines grow it evenly
        // up and down.
        val topLeft = Offset(
            x = centre.x - layout.size.width / 2f,
            y = centre.y - layout.size.height / 2f,
        )
        if (!claimBox(drawScope, topLeft, layout, pass.paddingPx)) return

        // The halo is drawn first so the fill covers the stroke's inner half, leaving only the
        // outer ring visible.
        pass.halo?.let { drawScope.drawText(layout, color = pass.haloColor, topLeft = topLeft, drawStyle = it) }
        drawScope.drawText(layout, topLeft = topLeft)
    }

    /**
     * The sparsity + collision gate: rejects a padded box lying entirely off the draw scope or
     * overlapping a box already placed this pass. Returns true (and records the box) if it claimed
     * a slot.
     */
    private fun claimBox(drawScope: DrawScope, topLeft: Offset, layout: TextLayoutResult, paddingPx: Float): Boolean {
        val left = topLeft.x - paddingPx
        val top = topLeft.y - paddingPx
        val right = topLeft.x + layout.size.width + paddingPx
        val bottom = topLeft.y + layout.size.height + paddingPx
        // Only a box lying entirely past an edge is rejected; one partly on screen is kept.
        val beyondX = right < 0f || left > drawScope.size.width
        val beyondY = bottom < 0f || top > drawScope.size.height
        if (beyondX || beyondY || collides(left, top, right, bottom)) return false
        val offset = placedCount * RECT_FLOATS
        // Doubling keeps growth amortised: the 17th label finds 64 floats full and grows the
        // buffer to 128.
        if (offset + RECT_FLOATS > placed.size) placed = placed.copyOf(placed.size * 2)
        placed[offset + IDX_LEFT] = left
        placed[offset + IDX_TOP] = top
        placed[offset + IDX_RIGHT] = right
        placed[offset + IDX_BOTTOM] = bottom
        placedCount++
        return true
    }

    /** Whether [l, t, r, b] overlaps any label placed this pass, by a scan of the packed [placed] buffer. */
    private fun collides(l: Float, t: Float, r: Float, b: Float): Boolean {
        var i = 0
        while (i < placedCount) {
            // Each candidate scans every placed box, so a pass costs quadratic time in the number
            // of labels placed.
            val o = i * RECT_FLOATS
            // Strict overlap on both axes; boxes that only touch do not collide.
            if (l < placed[o + IDX_RIGHT] && r > placed[o + IDX_LEFT] &&
                t < placed[o + IDX_BOTTOM] && b > placed[o + IDX_TOP]
            ) {
                return true
            }
            i++
        }
        return false
    }

    /** Whether [filter] reads only properties a label centroid carries. */
    private fun canMatchCentroid(filter: LayerFilter): Boolean =
        when (filter) {
            LayerFilter.All -> true
            is LayerFilter.Equals -> filter.property == PROP_NAME || filter.property == PROP_ABBREV
            is LayerFilter.In -> filter.property == PROP_NAME || filter.property == PROP_ABBREV
        }

    /** Evaluates [filter] against one shape's centroid properties. */
    private fun centroidMatches(
        filter: LayerFilter,
        shape: CountryShape,
    ): Boolean =
        when (filter) {
            LayerFilter.All -> true
            is LayerFilter.Equals -> centroidProperty(shape, filter.property) == filter.value
            is LayerFilter.In -> centroidProperty(shape, filter.property)?.let { it in filter.values } == true
        }

    /**
     * Only NAME and ABBREV exist on a centroid; any other property reads as null.
     */
    private fun centroidProperty(
        shape: CountryShape,
        property: String,
    ): String? =
        when (property) {
            PROP_NAME -> shape.name
            PROP_ABBREV -> shape.abbrev
            else -> null
        }

    private fun textStyle(
        drawScope: DrawScope,
        sizeDp: Float,
        colorArgb: Long,
    ): TextStyle {
        // sizeDp is already on the 0.5dp quantisation grid (the caller snaps it), so the cache
        // step is exact.
        val sizeStep = (sizeDp / 0.5f).roundToInt()
        // The size step sits in the high 32 bits and the colour's low 32 bits in the low half. The
        // mask keeps a wider Long from spilling into the step. For example, 12.5dp gives step 25,
        // so the key is 25 shl 32 or argb.
        val key = (sizeStep.toLong() shl 32) or (colorArgb and COLOR_KEY_MASK)
        return styleBySizeStep.getOrPut(key) {
            TextStyle(
                color = Color(colorArgb),
                fontSize = with(drawScope) { sizeDp.dp.toSp() },
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Default,
                textAlign = TextAlign.Center,
            )
        }
    }

    /** Snaps [valueDp] to the 0.5dp step the style cache buckets on. */
    private fun quantise(valueDp: Float): Float =
        (valueDp / 0.5f).roundToInt() * 0.5f

    private companion object {
        const val PROP_NAME = "NAME"
        const val PROP_ABBREV = "ABBREV"
        const val TOKEN_NAME = "{NAME}"
        const val TOKEN_ABBREV = "{ABBREV}"
        const val TRANSFORM_UPPERCASE = "uppercase"
        const val TRANSFORM_LOWERCASE = "lowercase"

        // Placed-rect scratch layout: [l, t, r, b] per label.
        const val RECT_FLOATS = 4
        const val IDX_LEFT = 0
        const val IDX_TOP = 1
        const val IDX_RIGHT = 2
        const val IDX_BOTTOM = 3
        const val INITIAL_PLACED_CAPACITY = 16 // × RECT_FLOATS floats

        const val COLOR_KEY_MASK = 0xFFFFFFFFL
    }
}
