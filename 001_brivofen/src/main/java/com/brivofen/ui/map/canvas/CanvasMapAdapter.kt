package com.brivofen.ui.map.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.map.adapter.CircleStyle
import com.brivofen.ui.map.adapter.InitialMapCamera
import com.brivofen.ui.map.adapter.LayerPlacement
import com.brivofen.ui.map.adapter.NativeMapAdapter
import com.brivofen.ui.map.adapter.ScreenPoint
import com.brivofen.ui.util.UiLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The Canvas map engine — a [NativeMapAdapter] with no native handle.
 *
 * It is a state holder: the draw surface reads this adapter's Compose state through [frame] each frame.
 *
 * Camera choreography (all camera commands funnel through [fly]/[jumpTo]):
 *  - [animateCamera] and [easeTo] fly along a [CameraFlight];
 *  - a duration of at most one frame, reduced motion, an inactive gate, or an unmeasured viewport
 *    jump straight to the target;
 *  - turning the gate off lands any flight in progress at its destination.
 * Taps are answered by vector hit-testing ([CanvasHitTest]).
 */
internal class CanvasMapAdapter(
    initialCamera: InitialMapCamera,
    private val scope: CoroutineScope,
) : NativeMapAdapter {

    override var onTap: ((String) -> Unit)? = null

    /** The resting pose; a flight commits its end pose here when it lands. */
    var camera: CameraState by mutableStateOf(
        CameraState(initialCamera.lat, initialCamera.lon, initialCamera.zoom, topPaddingPx = 0f),
    )
        internal set

    /** Current measurement; while [Viewport.EMPTY] camera commands jump instead of flying. */
    var viewport: Viewport by mutableStateOf(Viewport.EMPTY)
        private set

    /**
     * Root-space top-left of the draw surface. Projected points are shifted by it, and hit points
     * have it removed before entering canvas coordinates.
     */
    var originInRoot: Offset = Offset.Zero

    /**
     * Whether the map is active. Camera commands while this is false jump instead of flying, and a
     * true→false transition lands any flight in progress at its destination.
     */
    var active: Boolean = true
        set(value) {
            val was = field
            field = value
            // Only a true→false change lands the flight; setting false again, or turning back on,
            // leaves the camera alone.
            if (was && !value) landFlight()
        }

    /** The OS "reduce motion" preference; when true, camera commands jump instead of flying. */
    var reducedMotion: Boolean = false

    /** Whether the map can be panned; widens the overscan margin of the cached base layer. */
    var canPan: Boolean by mutableStateOf(false)

    /** True once [release] has run; camera, source and layer commands are then ignored. */
    var isReleased = false
        private set

    /** The base map style, or null until attached. */
    var style: CanvasStyle? by mutableStateOf(null)
        private set

    /** The country shapes, or null until attached. */
    var shapes: CountryShapes? by mutableStateOf(null)
        private set

    /** Style and dynamic layers. */
    val layers = CanvasLayerStack()

    /** Named point sources, replaced on every [setGeoJsonSource]. */
    private val sources = mutableStateMapOf<String, CanvasPointSource>()

    /** Fill-filter values per fill layer. */
    private val fillFilters = mutableStateMapOf<String, String>()

    /** The camera flight in progress, or null. */
    private var flight: CameraFlight? by mutableStateOf(null)

    /** The flight clock, animated from 0 to 1 for the current flight. */
    private var progress: Animatable<Float, AnimationVector1D> = Animatable(0f)

    /** The running flight coroutine; a new command cancels it. */
    private var flightJob: Job? = null

    /** Top padding given to the target pose of the next [animateCamera]; set by [setTopPadding]. */
    private var pendingTopPaddingPx: Int = 0

    /** The tap query configuration, resolved against the vector data on [hitTest]. */
    private var tapLayerId: String? = null
    private var tapCodeProperty: String = "code"
    private var tapTolerancePx: Float = 44f

    /** Called from the draw surface's measure pass; re-commits geometry only on change. */
    fun onViewportSize(size: IntSize, density: Float) {
        val next = Viewport(size.width, size.height, density)
        // Writing only on change avoids a state write, and a redraw, on every measure pass.
        if (next != viewport) viewport = next
    }

    /** Style + shapes arrive together once loaded — one commit, one paint. */
    fun attachBaseMap(style: CanvasStyle?, shapes: CountryShapes?) {
        // A late load after release is ignored.
        if (isReleased) return
        this.style = style
        this.shapes = shapes
        // Without a style, only the country label layer id is registered.
        val layerIds = style?.layerIds ?: listOf("countries-label")
        layers.setStyleLayers(layerIds)
        UiLog.d("Canvas base map attached (style layers=${style?.layers?.size ?: 0}, " +
            "countries=${shapes?.all?.size ?: 0})")
    }

    /** The camera [frame] would project with right now: the flight's pose if flying, else [camera]. */
    fun frameCamera(): CameraState {
        val current = flight
        if (current != null) {
            // cameraAt may return null for a progress value, in which case the resting camera is
            // used.
            current.cameraAt(progress.value)?.let { return it }
        }
        return camera
    }

    fun frame(): CanvasFrame {
        return CanvasFrame(
            camera = frameCamera(),
            viewport = viewport,
            style = style,
            shapes = shapes,
            fillFilters = fillFilters,
            layers = layers.entries,
            sources = sources,
            baseLayerMarginDp = if (canPan) 128f else 0f,
        )
    }

    override fun animateCamera(lat: Double, lon: Double, zoom: Double, durationMs: Int) {
        if (isReleased) return
        // The pending padding is not reset here, so it applies to every later animateCamera until
        // setTopPadding changes it.
        val target = CameraState(lat, lon, zoom, topPaddingPx = pendingTopPaddingPx.toFloat())
        // The plan starts from the rendered pose, so a command issued mid-flight continues from
        // where the map is drawn. A null plan also ends in a jump.
        val plan = if (mustSnap(durationMs)) null else CameraFlight.plan(frameCamera(), target, viewport)
        if (plan == null) jumpTo(target) else fly(plan, durationMs)
    }

    /** True when the pose may not be traveled to: too short, motion forbidden, inactive, or unmeasured. */
    private fun mustSnap(durationMs: Int): Boolean =
        durationMs <= 16 || reducedMotion || !active || viewport.isEmpty

    /** Lands on the target pose now, with no animation. */
    private fun jumpTo(target: CameraState) {
        cancelFlight()
        camera = target
    }

    /** Runs an eased [plan] over [durationMs], then commits its end pose. */
    private fun fly(plan: CameraFlight, durationMs: Int) {
        // Cancel first: cancelFlight clears flight, so assigning the new plan before it would be
        // wiped.
        cancelFlight()
        val clock = Animatable(0f)
        // Each flight gets a fresh clock starting at 0, so frameCamera reads the new plan from its
        // start rather than from where the cancelled clock stopped.
        progress = clock
        flight = plan
        flightJob = scope.launch {
            clock.animateTo(1f, tween(durationMs, easing = AnimationConstants.Easings.MapFlight))
            // Commit the end pose before clearing flight; in the other order frameCamera would
            // fall back to the old resting camera in between and the map would jump back.
            camera = plan.end
            flight = null
        }
    }

    /** Cancels the running flight job and clears the flight. */
    private fun cancelFlight() {
        flightJob?.cancel()
        flightJob = null
        flight = null
    }

    /** Lands any flight in progress at its end pose. */
    private fun landFlight() {
        val finished = flight ?: return
        // The flight is captured before cancelFlight nulls it, so its end pose is still known.
        cancelFlight()
        camera = finished.end
    }

    override fun zoomBy(delta: Double, durationMs: Int) {
        if (isReleased) return
        val here = frameCamera()
        // Examples: 5.8 + 0.5 gives 6.0 and animates; 6.0 + 0.5 gives 6.0 and returns early; 7.0 +
        // 0.5 gives 6.0 and animates back into range.
        val zoom = (here.zoom + delta).coerceIn(1.5, 6.0)
        if (zoom == here.zoom) return // already at a clamp: no motion to make
        animateCamera(here.lat, here.lon, zoom, durationMs)
    }

    override fun panBy(dxPx: Float, dyPx: Float) {
        if (isReleased || viewport.isEmpty) return
        // Pin the camera to the supported zoom range; a zoom already inside it is used directly.
        val rendered = frameCamera()
        val safeZoom = rendered.zoom.coerceIn(1.5, 6.0)
        // A camera outside 1.5..6.0 is pulled into range before the drag is applied.
        val here = if (safeZoom == rendered.zoom) rendered else rendered.copy(zoom = safeZoom)
        val ppu = CanvasCamera.pixelsPerWorldUnit(here, viewport)
        // A pixel drag becomes world units by dividing by pixels per unit, e.g. dx = 100 px at 200
        // px per unit moves worldX by 0.5. The camera moves opposite to the finger.
        var worldX = MercatorProjection.worldX(here.lon) - dxPx / ppu
        val worldY = MercatorProjection.worldY(here.lat) - dyPx / ppu
        // Horizontal position wraps around the world; vertical position is constrained.
        worldX = MercatorProjection.wrapWorldX(worldX)
        val safeY = CanvasCamera.constrainWorldY(worldY, here, viewport)
        // This runs after the pose was read from frameCamera; cancelling earlier would clear
        // flight and the drag would start from the stale resting camera.
        cancelFlight() // a drag owns the map: supersede any eased flight immediately
        camera = here.copy(lat = MercatorProjection.latOf(safeY), lon = MercatorProjection.lonOf(worldX))
    }

    override fun easeTo(lat: Double, lon: Double, durationMs: Int) {
        if (isReleased || viewport.isEmpty) return
        // Start from the rendered pose, pinned to the supported zoom range.
        val rendered = frameCamera()
        val safeZoom = rendered.zoom.coerceIn(1.5, 6.0)
        val start = if (safeZoom == rendered.zoom) rendered else rendered.copy(zoom = safeZoom)
        // Only the longitude wraps. The latitude is constrained for the start pose, so the target
        // may differ from the requested lat.
        val worldX = MercatorProjection.wrapWorldX(MercatorProjection.worldX(lon))
        val safeY = CanvasCamera.constrainWorldY(MercatorProjection.worldY(lat), start, viewport)
        val end = start.copy(lat = MercatorProjection.latOf(safeY), lon = MercatorProjection.lonOf(worldX))
        val plan = if (mustSnap(durationMs)) null
        else CameraFlight.planEase(start, end, viewport)
        if (plan == null) jumpTo(end) else fly(plan, durationMs)
    }

    override fun setTopPadding(px: Int) {
        // Does not touch the live camera; only the next animateCamera target uses it.
        pendingTopPaddingPx = px
    }

    override fun setGeoJsonSource(id: String, json: String) {
        if (isReleased) return
        // The whole source under this id is replaced, not merged.
        sources[id] = CanvasPointSource(id, CanvasGeoJson.parsePoints(json))
    }

    override fun addCircleLayer(id: String, sourceId: String, style: CircleStyle, placement: LayerPlacement) {
        if (isReleased) return
        // The layer's source must exist first; otherwise the call is logged and ignored.
        if (sources.containsKey(sourceId)) {
            layers.add(CanvasCircleLayer(id = id, sourceId = sourceId, style = style), placement)
        } else {
            UiLog.w("Cannot add circle layer $id: source $sourceId does not exist")
        }
    }

    override fun setCircleColorByProperty(
        layerId: String,
        property: String,
        valueToColor: Map<String, Long>,
        fallback: Long,
    ) {
        val layer = layers.circleLayer(layerId) ?: return
        layer.colorRule = if (valueToColor.isEmpty()) {
            CircleColorRule.Constant(fallback)
        } else {
            // toMap copies the mapping, so later changes to the caller's map do not alter the
            // rule.
            CircleColorRule.ByProperty(property, valueToColor.toMap(), fallback)
        }
    }

    override fun updateCircleLayer(id: String, radius: Float, opacity: Float) {
        val layer = layers.circleLayer(id) ?: return
        layer.radius = radius
        layer.opacity = opacity
    }

    override fun removeLayer(id: String) {
        layers.remove(id)
    }

    override fun removeSource(id: String) {
        sources.remove(id)
    }

    override fun setFillFilterEquals(layerId: String, property: String, value: String?) {
        if (isReleased) return
        if (property != "ADM0_A3") {
            UiLog.w("Fill filter on $layerId uses '$property'; Canvas shapes only carry ADM0_A3")
        }
        fillFilters[layerId] = value.orEmpty()
    }

    override fun configureTapQuery(layerId: String, codeProperty: String, tolerancePx: Float) {
        tapLayerId = layerId
        tapCodeProperty = codeProperty
        tapTolerancePx = tolerancePx
    }

    override fun project(lat: Double, lon: Double): ScreenPoint? {
        if (isReleased || viewport.isEmpty) return null
        val local = CanvasCamera.project(frameCamera(), viewport, lat, lon)
        // Convert the canvas-local point to root coordinates.
        return ScreenPoint(local.x + originInRoot.x, local.y + originInRoot.y)
    }

    override fun hitTest(xPx: Float, yPx: Float): String? {
        val layerId = tapLayerId
        if (isReleased || layerId == null || viewport.isEmpty) return null
        // The pose is read once, so the transform and the level of detail agree even if a flight
        // advances meanwhile.
        val tapCamera = frameCamera()
        val transform = CanvasCamera.transform(tapCamera, viewport)
        // Tap coordinates arrive in root space; removing the origin mirrors the shift added in
        // project.
        val query = HitQuery(xPx - originInRoot.x, yPx - originInRoot.y, tapTolerancePx, viewport.density)
        val circle = layers.circleLayer(layerId)
        val fill = style?.layer(layerId) as? StyleLayer.Fill
        // If a circle layer and a fill style layer share this id, the circle layer wins.
        return when {
            circle != null -> circleHit(circle, transform, query)
            fill != null -> fillHit(layerId, fill, tapCamera, transform, query)
            else -> null
        }
    }

    /** The tap code of the nearest hit point of a circle layer's source, if any. */
    private fun circleHit(layer: CanvasCircleLayer, transform: ScreenTransform, query: HitQuery): String? {
        val source = sources[layer.sourceId] ?: return null
        return CanvasHitTest.nearestCircleHit(layer, source, transform, query)?.props?.get(tapCodeProperty)
    }

    /** The code of the country shape hit in a fill layer, honoring its filter override. */
    private fun fillHit(
        layerId: String,
        layer: StyleLayer.Fill,
        tapCamera: CameraState,
        transform: ScreenTransform,
        query: HitQuery,
    ): String? {
        val shapes = shapes ?: return null
        // A filter set through setFillFilterEquals overrides the style layer's own filter.
        val filter = fillFilters[layerId]?.let { LayerFilter.Equals("ADM0_A3", it) }
            ?: layer.filter
        // The level of detail follows the tap pose's zoom, so hits match the shapes being drawn.
        val lod = CanvasCamera.lodForZoom(tapCamera.zoom, shapes.lodCount)
        return CanvasHitTest.fillHit(shapes, filter, transform, query, lod)?.code
    }

    override fun release() {
        // A second call returns here, so release runs its cleanup once.
        if (isReleased) return
        isReleased = true
        cancelFlight()
        onTap = null
        tapLayerId = null
        layers.clear()
        sources.clear()
        fillFilters.clear()
        UiLog.d("CanvasMapAdapter released")
    }
}
