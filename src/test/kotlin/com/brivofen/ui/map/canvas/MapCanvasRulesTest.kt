/*
 * Pins the map canvas's arithmetic with exact numbers: the Mercator projection into a square world
 * of side WORLD_SIZE, the camera that puts a focal point on screen and maps screen points back,
 * the vertical clamp that keeps the viewport inside the world, and the binary geometry codec. The
 * codec tests build their input with sampleGeometry, which writes the format field by field. A
 * change to the byte layout therefore has to be made in the decoder and in this writer together.
 * Its two parameters let a single test corrupt one field while the rest stays valid.
 */
package com.brivofen.ui.map.canvas

import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class MapCanvasRulesTest {

    @Test
    fun projectionRoundTripsAndClampsThePoles() {
        // Longitude and latitude each go to world units and back within 1e-9, so away from the
        // poles the two functions are exact inverses.
        assertEquals(2.35, MercatorProjection.lonOf(MercatorProjection.worldX(2.35)), 1e-9)
        assertEquals(-33.9, MercatorProjection.latOf(MercatorProjection.worldY(-33.9)), 1e-9)
        // The equator lands on 256, half of WORLD_SIZE, so the world square is 512 units tall; the
        // clamp test below relies on that 512.
        assertEquals(256.0, MercatorProjection.worldY(0.0), 1e-9)
        // Beyond ±85.0511° the world square ends: the poles land on its top and bottom edges.
        assertEquals(0.0, MercatorProjection.worldY(90.0), 1e-6)
        assertEquals(MercatorProjection.WORLD_SIZE, MercatorProjection.worldY(-90.0), 1e-6)
        // The clamp loses information: 89° comes back as the limit, not as 89°, so only latitudes
        // inside the limit round-trip.
        assertEquals(85.05112878, MercatorProjection.latOf(MercatorProjection.worldY(89.0)), 1e-6)
    }

    @Test
    fun cameraPutsItsCentreOnTheFocalPointAndScreenMapsBack() {
        // The padding is applied in raw pixels, not scaled by density 2. Scaled to 200 px, the
        // centre would fall at 200 + 400/2 = 400 instead of the 350 asserted below.
        val camera = CameraState(lat = 48.85, lon = 2.35, zoom = 3.0, topPaddingPx = 100f)
        val viewport = Viewport(widthPx = 800, heightPx = 600, density = 2f)
        val transform = CanvasCamera.transform(camera, viewport)

        // Half the width, and halfway down the area below the 100 px top padding.
        val centre = CanvasCamera.project(camera, viewport, 48.85, 2.35)
        assertEquals(400f, centre.x, 0.01f)
        assertEquals(350f, centre.y, 0.01f)

        val screen = CanvasCamera.project(camera, viewport, 41.9, 12.5)
        assertEquals(12.5, MercatorProjection.lonOf(transform.toWorldX(screen.x).toDouble()), 1e-3)
        assertEquals(41.9, MercatorProjection.latOf(transform.toWorldY(screen.y).toDouble()), 1e-3)
    }

    @Test
    fun cameraKeepsTheViewportInsideTheWorldVertically() {
        val viewport = Viewport(widthPx = 1000, heightPx = 800, density = 1f)
        // At this zoom the scale is 4. The focal point is 400 px from the top, which is 400/4 =
        // 100 world units above the camera, and (800 - 400)/4 = 100 below it. So world y must stay
        // between 0 + 100 and 512 - 100.
        val zoomedIn = CameraState(lat = 0.0, lon = 0.0, zoom = 2.0, topPaddingPx = 0f)
        // Scale 4 and focal y 400 leave 100..412 for the camera's world y.
        assertEquals(100.0, CanvasCamera.constrainWorldY(0.0, zoomedIn, viewport), 1e-9)
        assertEquals(412.0, CanvasCamera.constrainWorldY(512.0, zoomedIn, viewport), 1e-9)
        // A world shorter than the viewport stays centred.
        val zoomedOut = zoomedIn.copy(zoom = 0.0)
        // At zoom 0 the 512-unit world is shorter than the 800 px viewport, so any input, here 10,
        // is replaced by the middle, 256.
        assertEquals(256.0, CanvasCamera.constrainWorldY(10.0, zoomedOut, viewport), 1e-9)
    }

    @Test
    fun codecDecodesTheDocumentedFormat() {
        val geometry = WorldGeometryCodec.decode(sampleGeometry())

        assertEquals(1000, geometry.scale)
        assertContentEquals(intArrayOf(40, 0), geometry.lodTolerances)
        val country = geometry.countries.single()
        assertEquals("FRA", country.code)
        assertEquals("France", country.name)
        assertEquals("Fr.", country.abbrev)
        // Label coordinates come from two u32 fields, and -46000 comes back negative, so the
        // decoder reads them as signed.
        assertEquals(2000, country.labelX)
        assertEquals(-46000, country.labelY)
        val (outer, hole) = country.polygons.single().rings
        // The outer ring was written as x deltas +1000, -4000 and 0 from (0, 0); the decoder sums
        // them back into these absolute values.
        assertContentEquals(intArrayOf(1000, -3000, -3000), outer.xs)
        assertContentEquals(intArrayOf(2000, 2000, -1000), outer.ys)
        assertContentEquals(byteArrayOf(0, 1, 0), outer.lod)
        // Deltas restart in every ring, so the hole's first vertex is absolute.
        assertContentEquals(intArrayOf(0, 10, 0), hole.xs)
        assertContentEquals(intArrayOf(0, 0, 10), hole.ys)
    }

    @Test
    fun codecRejectsDataThatDisagreesWithItsHeader() {
        // Each call breaks one thing: a trailing byte after the last ring, a vertex total of 7
        // where the rings hold 6, and a vertex level of 2 when the header declares 2 levels.
        assertFailsWith<IllegalStateException> { WorldGeometryCodec.decode(sampleGeometry() + 0) }
        assertFailsWith<IllegalStateException> { WorldGeometryCodec.decode(sampleGeometry(vertexTotal = 7)) }
        assertFailsWith<IllegalStateException> { WorldGeometryCodec.decode(sampleGeometry(secondLod = 2)) }
    }

    /** One country with an outer ring and a hole, written field by field as the codec documents. */
    private fun sampleGeometry(vertexTotal: Int = 6, secondLod: Int = 1): ByteArray {
        val out = ByteArrayOutputStream()
        fun u8(v: Int) = out.write(v)
        // Writes four bytes, low byte first; ushr keeps negative values such as -46000 in two's
        // complement.
        fun u32(v: Int) = (0 until 4).forEach { u8(v ushr (8 * it) and 0xFF) }
        // Seven bits per byte, lowest group first, with 0x80 set on every byte but the last: 8000
        // becomes 0xC0 followed by 0x3E.
        fun varint(v: Int) {
            var rest = v
            while (rest >= 0x80) {
                u8(rest and 0x7F or 0x80)
                rest = rest ushr 7
            }
            u8(rest)
        }
        // Maps signed values to unsigned ones so small negatives stay short: -1 becomes 1, 1
        // becomes 2, and -4000 becomes 7999.
        fun zigzag(v: Int) = (v shl 1) xor (v shr 31)
        fun text(s: String) = out.write(s.encodeToByteArray())
        fun ring(vararg xyLod: Int) {
            varint(xyLod.size / 3)
            // The running position restarts at (0, 0) for every ring.
            var x = 0
            var y = 0
            for (i in xyLod.indices step 3) {
                // The zigzagged x delta is shifted left two bits to make room for the level, so a
                // level must fit in two bits. For the second outer vertex, -4000 gives 7999 shl 2
                // or 1 = 31997.
                varint(zigzag(xyLod[i] - x) shl 2 or xyLod[i + 2])
                varint(zigzag(xyLod[i + 1] - y))
                x = xyLod[i]
                y = xyLod[i + 1]
            }
        }

        // Header: magic, version, level count, two zero bytes, then six u32 values. The second is
        // the scale, the next two are the per-level tolerances and the last is the vertex total.
        text("VVWG")
        u8(1) // version
        u8(2) // lodCount
        u8(0)
        u8(0)
        listOf(1, 1000, 40, 0, 2, vertexTotal).forEach(::u32)
        text("FRA")
        text("FR")
        u8(6)
        text("France")
        u8(3)
        text("Fr.")
        u32(2000)
        u32(-46000)
        varint(1) // polygons
        varint(2) // rings
        ring(1000, 2000, 0, -3000, 2000, secondLod, -3000, -1000, 0)
        ring(0, 0, 0, 10, 0, 0, 0, 10, 0)
        return out.toByteArray()
    }
}
