package com.brivofen.ui.map.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.IntSize
import kotlin.math.floor
import kotlin.math.round

/**
 * Draws a map frame onto a Compose canvas: the cached base layers first,
 * then the remaining layer entries live on top of them.
 */
internal class CanvasMapRenderer(
    textMeasurer: TextMeasurer,
    private val baseLayer: MapBaseLayer,
) {

    private val labels = CanvasLabelRenderer(textMeasurer)

    /** Cache of the base layers so an unchanged frame does not redraw
     *  them. */
    private val base = BaseLayerCache()

    fun DrawScope.drawMap(frame: CanvasFrame) {
        val viewport = frame.viewport
        if (viewport.isEmpty) return

        val transform = CanvasCamera.transform(frame.camera, viewport)
        val visible = transform.visibleWorldRect(viewport)
        // Without shapes there is no level of detail to choose, so 0 is used.
        val lod = frame.shapes
            ?.let { CanvasCamera.lodForZoom(frame.camera.zoom, it.lodCount) }
            ?: 0

        val layers = frame.layers
        // Entries 0 until baseCount go into the cached image; the rest are drawn live below.
        val baseCount = base.entryCount(layers)
        // Rounded to whole pixels because recordBase widens the record by marginPx.toInt(); the
        // two only line up if the margin has no fraction. For example, 16 dp at density 2.625
        // gives 42 px.
        val marginPx = round(frame.baseLayerMarginDp * viewport.density)

        // beginRecord comes before recording and remember comes after it. If recording throws, the
        // cache is not marked current, so the next frame records again.
        if (!base.isCurrent(frame, baseCount, transform, marginPx)) {
            val recordHeightPx = base.beginRecord(frame, marginPx)
            recordBase(this, frame, baseCount, lod, marginPx, recordHeightPx)
            base.remember(frame, baseCount, transform, marginPx, recordHeightPx)
        }

        val canvas = drawContext
        val outerSize = canvas.size
        canvas.canvas.save()
        try {
            // The cached image is larger than the view by the margin on every side, so clip to the
            // view first or the margin would spill past the canvas bounds.
            canvas.transform.clipRect(right = size.width, bottom = size.height, clipOp = ClipOp.Intersect)
            // The recorded image starts marginPx left of and above the view, so it is drawn that
            // far back to line its inner area up with the screen.
            val dx = base.blitX - marginPx
            val dy = base.blitY - marginPx - base.extraTopPx
            canvas.transform.translate(dx, dy)
            try {
                baseLayer.draw(this)
            } finally {
                // Undone before the live entries so that they draw in plain viewport coordinates,
                // not in the shifted ones.
                canvas.transform.translate(-dx, -dy)
            }
            // Entries past the cached base are drawn live every frame.
            for (i in baseCount until layers.size) {
                drawEntry(this, layers[i], frame, transform, visible, lod)
            }
        } finally {
            canvas.canvas.restore()
            // The size is put back along with the canvas state, so the caller's DrawScope ends
            // with the size it started with.
            canvas.size = outerSize
        }
    }

    /**
     * Records the first baseCount entries into the cached base image, drawn
     * with a viewport widened by the margin on every side.
     */
    private fun recordBase(
        scope: DrawScope,
        frame: CanvasFrame,
        baseCount: Int,
        lod: Int,
        marginPx: Float,
        recordHeightPx: Int,
    ) {
        val viewport = frame.viewport
        // Width grows by the margin on both sides, for example 1080 + 2 × 42 = 1164 px. Height
        // starts from recordHeightPx rather than the viewport height.
        val recordSize = Viewport(
            widthPx = viewport.widthPx + 2 * marginPx.toInt(),
            heightPx = recordHeightPx + 2 * marginPx.toInt(),
            density = viewport.density,
        )
        // Same frame with the widened viewport, so world-copy spans and circle culling cover the
        // whole recorded area.
        val recordFrame = CanvasFrame(
            camera = frame.camera,
            viewport = recordSize,
            style = frame.style,
            shapes = frame.shapes,
            fillFilters = frame.fillFilters,
            layers = frame.layers,
            sources = frame.sources,
            baseLayerMarginDp = frame.baseLayerMarginDp,
        )
        val transform = CanvasCamera.transform(frame.camera, recordSize)
        val visible = transform.visibleWorldRect(recordSize)
        val onlyMoved = base.onlyMoved(frame, baseCount, marginPx)
        baseLayer.record(
            scope,
            IntSize(recordSize.widthPx, recordSize.heightPx),
            onlyMoved,
        ) {
            for (i in 0 until baseCount) {
                drawEntry(this, frame.layers[i], recordFrame, transform, visible, lod)
            }
        }
    }

    /**
     * Draws one layer entry. Circle layers are repeated for every world
     * copy the view spans.
     */
    private fun drawEntry(
        scope: DrawScope,
        entry: CanvasLayerEntry,
        frame: CanvasFrame,
        transform: ScreenTransform,
        visible: Rect,
        lod: Int,
    ) {
        when (entry) {
            is CanvasLayerEntry.StyleLayerRef -> {
                drawStyleLayer(
                    scope = scope,
                    layer = frame.style?.layer(entry.id),
                    frame = frame,
                    transform = transform,
                    visible = visible,
                    lod = lod,
                )
            }
            is CanvasLayerEntry.Circle -> forEachWorldCopy(transform, visible, frame.viewport) { t, _ ->
                drawCircles(scope, entry.layer, frame, t)
            }
        }
    }

    private fun drawStyleLayer(
        scope: DrawScope,
        layer: StyleLayer?,
        frame: CanvasFrame,
        transform: ScreenTransform,
        visible: Rect,
        lod: Int,
    ) {
        when (layer) {
            // A layer id the style does not know draws nothing.
            null -> Unit
            is StyleLayer.Background -> scope.drawRect(Color(layer.colorArgb))
            is StyleLayer.Line -> forEachWorldCopy(transform, visible, frame.viewport) { t, v ->
                drawLine(scope, layer, frame, t, v, lod)
            }
            is StyleLayer.Fill -> forEachWorldCopy(transform, visible, frame.viewport) { t, v ->
                drawFill(scope, layer, frame, t, v, lod)
            }
            is StyleLayer.Symbol -> forEachWorldCopy(transform, visible, frame.viewport) { t, _ ->
                with(labels) { scope.drawLabels(frame, layer, t) }
            }
        }
    }

    /**
     * Calls block once per world copy the visible rect spans, with the
     * transform shifted by that many world widths. Copy 0 reuses the given
     * transform and rect.
     */
    private inline fun forEachWorldCopy(
        transform: ScreenTransform,
        visible: Rect,
        viewport: Viewport,
        block: (ScreenTransform, Rect) -> Unit,
    ) {
        // Floor division maps the rect onto world copies. For example, left -100 and right 700
        // give floor(-0.195) = -1 and floor(1.37) = 1, so copies -1, 0 and 1 are drawn.
        val first = floor(visible.left / WORLD_WIDTH).toInt()
        val last = floor(visible.right / WORLD_WIDTH).toInt()
        for (copy in first..last) {
            if (copy == 0) {
                block(transform, visible)
                continue
            }
            // One world width in screen pixels is WORLD_WIDTH × scale. At scale 2, copy -1 moves
            // tx by -1024 px.
            val shifted = transform.copy(tx = transform.tx + copy * WORLD_WIDTH * transform.scale)
            block(shifted, shifted.visibleWorldRect(viewport))
        }
    }

    /** Fills the shapes the layer selects: the one shape its fill filter
     *  names, else every shape its filter expression matches. */
    private fun drawFill(
        scope: DrawScope,
        layer: StyleLayer.Fill,
        frame: CanvasFrame,
        transform: ScreenTransform,
        visible: Rect,
        lod: Int,
    ) {
        val shapes = frame.shapes ?: return
        // When the filters hold an id for this layer, only that shape is filled and the filter
        // expression is ignored. An id with no shape draws nothing.
        val overriddenId = frame.fillFilters[layer.id]
        val fill = FillPaint(
            color = Color(layer.colorArgb),
            alpha = layer.opacity,
            // About 1.5 px on screen whatever the zoom.
            hairline = Stroke(width = 1.5f * frame.viewport.density / transform.scale),
        )

        withWorldTransform(scope, transform) {
            if (overriddenId != null) {
                val shape = shapes.byCode[overriddenId] ?: return@withWorldTransform
                if (shape.bounds.overlaps(visible)) drawShapeFill(it, shape, lod, visible, fill)
            } else {
                for (shape in shapes.all) {
                    if (!layer.filter.matches(shape.filterProps)) continue
                    if (!shape.bounds.overlaps(visible)) continue
                    drawShapeFill(it, shape, lod, visible, fill)
                }
            }
        }
    }

    /** A part that cannot be filled at this level of detail is drawn as a
     *  hairline instead. */
    private fun drawShapeFill(
        scope: DrawScope,
        shape: CountryShape,
        lod: Int,
        visible: Rect,
        fill: FillPaint,
    ) {
        for (part in shape.parts) {
            if (!part.bounds.overlaps(visible)) continue
            val path = part.pathFor(lod)
            if (part.isFillableAt(lod)) {
                scope.drawPath(path, fill.color, fill.alpha)
            } else {
                scope.drawPath(path, fill.color, fill.alpha, style = fill.hairline)
            }
        }
    }

    /**
     * Strokes the outlines of the shapes the layer's filter matches, while
     * the zoom is within the layer's range. Width, blur and opacity are
     * turned into a stroke through LineShaderModel.
     */
    private fun drawLine(
        scope: DrawScope,
        layer: StyleLayer.Line,
        frame: CanvasFrame,
        transform: ScreenTransform,
        visible: Rect,
        lod: Int,
    ) {
        val shapes = frame.shapes ?: return
        val zoom = frame.camera.zoom
        // minZoom is inclusive and maxZoom exclusive.
        if (zoom < layer.minZoom || zoom >= layer.maxZoom) return

        val density = frame.viewport.density
        val widthEm = layer.width.at(zoom)
        val outsetDp = LineShaderModel.outsetDp(widthEm, density)
        val rampDp = LineShaderModel.rampDp(layer.blur.at(zoom), density)
        // The stroke is drawn inside the world transform, which scales it by transform.scale, so
        // it is divided back out. For example, 2 dp × density 3 ÷ scale 4 = 1.5 world units, which
        // is 6 px on screen.
        val strokeWidth = LineShaderModel.strokeWidthDp(outsetDp, rampDp) * density / transform.scale
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round)
        val line = LinePaint(
            color = Color(layer.colorArgb),
            alpha = layer.opacity.at(zoom) * LineShaderModel.peakAlpha(outsetDp, rampDp),
            stroke = stroke,
        )

        // The visible rect grown by the stroke: a line just outside the view
        // can still reach into it.
        val reach = visible.inflate(stroke.width)
        withWorldTransform(scope, transform) {
            for (shape in shapes.all) {
                if (!layer.filter.matches(shape.filterProps)) continue
                if (!shape.bounds.overlaps(reach)) continue
                drawShapeOutline(it, shape, lod, reach, line)
            }
        }
    }

    private fun drawShapeOutline(
        scope: DrawScope,
        shape: CountryShape,
        lod: Int,
        reach: Rect,
        line: LinePaint,
    ) {
        for (part in shape.parts) {
            if (!part.bounds.overlaps(reach)) continue
            scope.drawPath(part.pathFor(lod), line.color, line.alpha, style = line.stroke)
        }
    }

    /** All points of the layer's source as circles, with radius, color and
     *  stroke of the layer. Offscreen circles are skipped. */
    private fun drawCircles(
        scope: DrawScope,
        layer: CanvasCircleLayer,
        frame: CanvasFrame,
        transform: ScreenTransform,
    ) {
        val points = frame.sources[layer.sourceId]?.points ?: return
        if (points.isEmpty()) return

        val density = frame.viewport.density
        // Circles are drawn in screen space with no world transform, so the radius is in pixels
        // and does not change with zoom.
        val radius = layer.radius * density
        val opacity = layer.opacity
        val colorRule = layer.colorRule
        val strokeW = layer.style.strokeWidth * density
        // A width of zero or less draws no ring at all.
        val strokePaint = if (strokeW > 0f) Stroke(width = strokeW) else null
        val strokeColor = Color(layer.style.strokeColor)
        val strokeOpacity = layer.style.strokeOpacity
        // The stroke reaches past the dot, so the cull test covers both.
        val reach = radius + strokeW

        for (p in points) {
            val center: Offset = transform.toScreen(p.worldX, p.worldY)
            if (center.isBeyondViewport(frame.viewport, reach)) continue
            scope.drawCircle(Color(colorRule.colorFor(p.props)), radius, center, opacity)
            strokePaint?.let {
                // A stroke is centred on its radius, so radius + strokeW / 2 puts the ring just
                // outside the dot. For example, a 6 px dot with a 2 px stroke gives a ring centred
                // at 7 px that covers 6 to 8 px.
                scope.drawCircle(strokeColor, radius + strokeW / 2f, center, strokeOpacity, style = it)
            }
        }
    }

    private inline fun withWorldTransform(
        scope: DrawScope,
        transform: ScreenTransform,
        block: (DrawScope) -> Unit,
    ) {
        val canvas = scope.drawContext
        val outer = canvas.size
        canvas.canvas.save()
        try {
            // Translate comes before scale, so a world point p lands at p × scale + (tx, ty).
            canvas.transform.translate(transform.tx, transform.ty)
            canvas.transform.scale(transform.scale, transform.scale, Offset.Zero)
            block(scope)
        } finally {
            canvas.canvas.restore()
            canvas.size = outer
        }
    }

    /** Fill color and alpha, plus the hairline stroke for parts too small
     *  to fill. */
    private class FillPaint(
        val color: Color,
        val alpha: Float,
        val hairline: Stroke,
    )

    /** Color, alpha and stroke for one line layer's outlines. */
    private class LinePaint(
        val color: Color,
        val alpha: Float,
        val stroke: Stroke,
    )

    private companion object {
        /** Width of one world copy in world units. */
        val WORLD_WIDTH = 512f
    }
}

/** Whether a point lies farther than reach outside the viewport. */
private fun Offset.isBeyondViewport(viewport: Viewport, reach: Float): Boolean =
    x < -reach || y < -reach || x > viewport.widthPx + reach || y > viewport.heightPx + reach
