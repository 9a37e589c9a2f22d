package com.brivofen.ui.map.canvas

import com.brivofen.ui.util.UiLog
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Compiles a map style document into a [CanvasStyle], the small retained form
 * the Canvas renderer draws.
 *
 * The parser is deliberately conservative. It accepts only what it can evaluate
 * *exactly* (constants and linear zoom stops) and rejects everything else by
 * failing rather than guessing. A layer it cannot handle is skipped and logged;
 * a style without a `layers` array fails as a whole.
 */
object MapStyleParser {

    private const val TYPE_BACKGROUND = "background"
    private const val TYPE_FILL = "fill"
    private const val TYPE_LINE = "line"
    private const val TYPE_SYMBOL = "symbol"

    private const val OP_ALL = "all"
    private const val OP_EQUALS = "=="
    private const val OP_IN = "in"

    private const val EXPR_GET = "get"
    private const val EXPR_LITERAL = "literal"

    private const val TEXT_TRANSFORM_NONE = "none"
    /**
     * ARGB with zero alpha: fully transparent.
     */
    private const val TRANSPARENT = 0x00000000L

    fun parse(styleJson: String): CanvasStyle {
        val root = Json.parseToJsonElement(styleJson).jsonObject
        // A non-object root or a non-array `layers` also throws here and fails the whole style.
        val layers = root["layers"]?.jsonArray
            ?: fail("style has no 'layers' array")
        // Entries in `layers` that are not objects are dropped without a log, unlike layers
        // rejected by parseLayer().
        return CanvasStyle(layers.mapNotNull { (it as? JsonObject)?.parseLayer() })
    }

    // region: layers
    // Treat an unsupported layer as skippable (it contributes no geometry and no label)
    // but log it, so the gap is visible rather than a silent recolour. A style that is
    // structurally unsupported overall still fails — see parse().
    private fun JsonObject.parseLayer(): StyleLayer? {
        // Returns from parseLayer() only, so the remaining layers still parse.
        val id = stringOrNull("id") ?: run {
            UiLog.w("Map style: layer without an id skipped")
            return@parseLayer null
        }
        // Any exception from parsing is caught here, including JSON shape errors such as a
        // non-array `filter`, so one bad layer drops only itself.
        return runCatching { parseKnownLayer(id) }
            .onFailure { UiLog.w("Map style: layer '$id' skipped: ${it.message}") }
            .getOrNull()
    }

    // A compound filter, unknown operator or unsupported zoom expression throws here
    // and is caught by parseLayer(), so the layer is skipped rather than crashing.
    // An unknown or missing `type` is surfaced as an explicit failure in the same way.
    @Suppress("ThrowsCount") // unsupported layer/operator/expression each throw distinctly
    private fun JsonObject.parseKnownLayer(id: String): StyleLayer {
        // A missing paint object acts as empty: optional properties take their defaults and
        // required colours fail the layer.
        val paint = objectOrEmpty("paint")
        return when (val type = stringOrNull("type")) {
            "background" -> StyleLayer.Background(id, paint.color("background-color"))
            TYPE_FILL -> StyleLayer.Fill(
                id = id,
                colorArgb = paint.color("fill-color"),
                opacity = paint["fill-opacity"].constantNumber(1f),
                filter = filter(),
            )
            TYPE_LINE -> StyleLayer.Line(
                id = id,
                colorArgb = paint.color("line-color"),
                width = paint["line-width"].zoomFunction(1f),
                opacity = paint["line-opacity"].zoomFunction(1f),
                filter = filter(),
                minZoom = numberOrNull("minzoom") ?: 0.0,
                maxZoom = numberOrNull("maxzoom") ?: 24.0,
                blur = paint["line-blur"].zoomFunction(0f),
            )
            TYPE_SYMBOL -> symbolLayer(id, paint)
            else -> fail("unsupported layer type '$type'")
        }
    }

    private fun JsonObject.symbolLayer(id: String, paint: JsonObject): StyleLayer.Symbol {
        val layout = objectOrEmpty("layout")
        val symbolLayout = SymbolLayout(
            textSizeDp = layout["text-size"].zoomFunction(16f),
            textField = layout["text-field"].zoomSteps(""),
            textTransform = layout["text-transform"].zoomSteps(TEXT_TRANSFORM_NONE),
            maxWidthEm = layout["text-max-width"].constantNumber(10f),
        )
        val symbolPaint = SymbolPaint(
            textColorArgb = paint.color("text-color"),
            haloColorArgb = paint.color("text-halo-color", default = TRANSPARENT),
            haloWidthDp = paint["text-halo-width"].zoomFunction(0f),
        )
        return StyleLayer.Symbol(
            id = id,
            layout = symbolLayout,
            paint = symbolPaint,
            filter = filter(),
            minZoom = numberOrNull("minzoom") ?: 0.0,
            maxZoom = numberOrNull("maxzoom") ?: 24.0,
        )
    }
    // endregion

    // region: filters
    // Supports `["==", ["get", key], value]`, `["in", ["get", key], ["literal", [...]]]`
    // and a bare `["all"]`; any other filter fails.
    private fun JsonObject.filter(): LayerFilter {
        // A layer without a filter matches every feature.
        val e = get("filter") ?: return LayerFilter.All
        val arr = e.jsonArray
        val op = arr.firstOrNull()?.jsonPrimitive?.content
        return when (op) {
            OP_EQUALS -> LayerFilter.Equals(
                property = operand(arr.argument(1), EXPR_GET).jsonPrimitive.content,
                value = arr.argument(2).jsonPrimitive.content,
            )
            OP_IN -> LayerFilter.In(
                property = operand(arr.argument(1), EXPR_GET).jsonPrimitive.content,
                values = operand(arr.argument(2), EXPR_LITERAL).jsonArray
                    .map { it.jsonPrimitive.content }.toSet(),
            )
            // Only the bare `["all"]` is accepted; any added condition makes the size above 1 and
            // fails.
            OP_ALL -> when (arr.size) {
                1 -> LayerFilter.All // `["all"]` matches everything
                else -> fail("compound 'all' filters are unsupported")
            }
            else -> fail("unsupported filter operator '$op'")
        }
    }
    // endregion

    // region: zoom functions
    /**
     * A numeric property value: a literal, or a zoom function over linear stops,
     * turned into a [ZoomFunction].
     */
    private fun JsonElement?.zoomFunction(default: Float): ZoomFunction = when {
        this == null || this is JsonNull -> ZoomFunction.constant(default)
        // A string primitive throws when read as a double, which parseLayer() catches.
        this is JsonPrimitive -> ZoomFunction.constant(double.toFloat())
        this is JsonObject -> stops().let { steps ->
            ZoomFunction(
                stopZooms = DoubleArray(steps.size) { steps[it].first },
                stopValues = FloatArray(steps.size) { steps[it].second.jsonPrimitive.double.toFloat() },
            )
        }
        else -> fail("unsupported numeric value $this")
    }

    /** A string property value: a literal, or string values stepped over zoom stops. */
    private fun JsonElement?.zoomSteps(default: String): ZoomSteps<String> = when {
        this == null || this is JsonNull -> ZoomSteps.constant(default)
        // A numeric literal is kept as its text, so 5 becomes "5".
        this is JsonPrimitive -> ZoomSteps.constant(content)
        this is JsonObject -> stops().let { steps ->
            ZoomSteps(
                stopZooms = DoubleArray(steps.size) { steps[it].first },
                stopValues = steps.map { it.second.jsonPrimitive.content },
            )
        }
        else -> fail("unsupported string value $this")
    }

    /** A plain constant-or-absent number; a zoom function here is unsupported. */
    private fun JsonElement?.constantNumber(default: Float): Float = when {
        this == null || this is JsonNull -> default
        // Used for fill-opacity and text-max-width, which accept only constants.
        this is JsonPrimitive -> double.toFloat()
        else -> fail("zoom function is unsupported for a constant-only property: $this")
    }

    /**
     * Validates a zoom function is evaluable and returns its raw `(zoom, outputJson)`
     * stops, ascending by zoom. `property`, a non-linear `base`, or stops that do not
     * strictly ascend are rejected — never approximated.
     */
    private fun JsonObject.stops(): List<Pair<Double, JsonElement>> {
        // A `property` function depends on feature data, which a zoom-only function cannot
        // evaluate.
        if (containsKey("property")) fail("data-driven functions are unsupported")
        val base = get("base")?.jsonPrimitive?.doubleOrNull
        // An absent base or a base of exactly 1.0 means linear interpolation; any other numeric
        // base, such as 1.5, fails the layer.
        if (base != null && base != 1.0) fail("exponential base $base is unsupported")
        val raw = get("stops")?.jsonArray ?: fail("function without stops")
        // At least one stop is required, so every built function has a value at any zoom.
        if (raw.isEmpty()) fail("empty stops")
        val parsed = raw.map {
            val pair = it.jsonArray
            // Each stop must be exactly [zoom, value]; the zoom must be numeric.
            if (pair.size != 2) fail("malformed stop $it")
            pair[0].jsonPrimitive.double to pair[1]
        }
        for (i in 1 until parsed.size) {
            // Equal zooms fail too, so [[5, 1], [5, 2]] is rejected while [[5, 1], [10, 4]]
            // passes; each interval between stops then has a positive width.
            if (parsed[i].first <= parsed[i - 1].first) fail("stop zooms must ascend")
        }
        return parsed
    }
    // endregion

    private fun JsonObject.color(key: String, default: Long? = null): Long =
        stringOrNull(key)?.let { parseColor(it) } ?: default ?: fail("missing or non-constant '$key'")

    /**
     * Parses a style colour to an argb [Long]. Accepts hex (`#...`) and `rgba(...)`
     * colours; anything else fails.
     */
    private fun parseColor(value: String): Long {
        // Surrounding whitespace is ignored, so " #fff " is treated like "#fff".
        val text = value.trim()
        return when {
            text.startsWith("#") -> parseHexColor(text)
            // Only `rgba(` is matched, so an `rgb(...)` colour falls through and fails.
            text.startsWith("rgba(") && text.endsWith(")") -> parseRgbaColor(text)
            else -> fail("unsupported colour '$value'")
        }
    }
}
