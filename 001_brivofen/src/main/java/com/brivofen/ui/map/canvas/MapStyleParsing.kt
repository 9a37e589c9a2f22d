/*
 * Turns map-style colour strings into packed ARGB Long values and reads values out of JSON style
 * expressions and objects. Malformed colours and expressions are reported through fail as
 * IllegalArgumentException. The object readers return null or an empty object when a key is absent
 * or has the wrong kind.
 */
package com.brivofen.ui.map.canvas

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.roundToLong

private const val HEX_PREFIX = "#"
private const val HEX_RGB_LENGTH = 6
private const val HEX_RADIX = 16
private const val OPAQUE_ALPHA = 0xFF000000L
private const val RGBA_PREFIX = "rgba("
private const val RGBA_SUFFIX = ")"
private const val RGBA_COMPONENTS = 4
private const val CHANNEL_MAX = 255L
private const val ALPHA_SHIFT = 24
private const val RED_SHIFT = 16
private const val GREEN_SHIFT = 8

/** Parses a `#RRGGBB` colour into an opaque ARGB [Long]. */
internal fun parseHexColor(text: String): Long {
    val hex = text.removePrefix(HEX_PREFIX)
    if (hex.length != HEX_RGB_LENGTH) fail("expected #RRGGBB, got '$text'")
    val rgb = hex.toLongOrNull(HEX_RADIX) ?: fail("invalid hex colour '$text'")
    // The six hex digits fill the low 24 bits, and the fixed alpha byte goes above them, so
    // "#00FF80" becomes 0xFF00FF80.
    return OPAQUE_ALPHA or rgb
}

/** Parses `rgba(r, g, b, a)` (channels 0–255, alpha 0–1) into an ARGB [Long]. */
internal fun parseRgbaColor(text: String): Long {
    val parts =
        text
            .removePrefix(RGBA_PREFIX)
            .removeSuffix(RGBA_SUFFIX)
            .split(',')
            .map(String::trim)
    if (parts.size != RGBA_COMPONENTS) fail("expected rgba(r, g, b, a), got '$text'")
    // Clamping keeps each channel within one byte, so 300 becomes 255 and cannot spill into the
    // next channel's bits.
    val channel = { part: String -> part.toLong().coerceIn(0L, CHANNEL_MAX) }
    // Alpha 0.5 scales to 127.5 and rounds to 128 (0x80), which sits in the top byte.
    val alpha = (parts[3].toDouble().coerceIn(0.0, 1.0) * CHANNEL_MAX).roundToLong()
    return (alpha shl ALPHA_SHIFT) or
        (channel(parts[0]) shl RED_SHIFT) or
        (channel(parts[1]) shl GREEN_SHIFT) or
        channel(parts[2])
}

/** Returns the single operand of an `["function", value]` expression. */
internal fun operand(
    expression: JsonElement,
    keyword: String,
): JsonElement {
    val array = expression.jsonArray
    // The array must have exactly two elements, and the first must be the keyword.
    if (array.size != 2 || array[0].jsonPrimitive.content != keyword) {
        fail("expected [\"$keyword\", …], got $expression")
    }
    return array[1]
}

/** Returns the element at [index], failing loudly if a filter is relied on but absent. */
internal fun JsonArray.argument(index: Int): JsonElement = getOrNull(index) ?: fail("filter argument $index missing")

/**
 * Only string primitives count, so a number or boolean under the key gives null.
 */
internal fun JsonObject.stringOrNull(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * doubleOrNull parses the primitive's content, so a quoted "2.5" also yields 2.5.
 */
internal fun JsonObject.numberOrNull(key: String): Double? = (this[key] as? JsonPrimitive)?.doubleOrNull

/**
 * A present key whose value is not an object throws instead of giving the empty object.
 */
internal fun JsonObject.objectOrEmpty(key: String): JsonObject = this[key]?.jsonObject ?: JsonObject(emptyMap())

/**
 * The Nothing return type lets fail stand on the right side of an elvis operator.
 */
internal fun fail(message: String): Nothing = throw IllegalArgumentException(message)
