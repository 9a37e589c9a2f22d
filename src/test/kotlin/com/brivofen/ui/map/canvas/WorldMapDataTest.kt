/*
 * Loads the shipped map resources through the same store and parser the map uses, and checks them
 * against real geography. It checks the country count, Germany's extent, that every label anchor
 * falls inside its country, that a tap resolves to the country under it, and that both style files
 * declare the expected layers in order.
 */
package com.brivofen.ui.map.canvas

import androidx.compose.ui.platform.registerSkikoComposeImplementation
import com.brivofen.ui.resources.Res
import kotlinx.coroutines.test.runTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The shipped `files/map` resources, read the way the map reads them. */
class WorldMapDataTest {

    /** Shapes build Compose paths, which need the Skiko graphics an app window registers. */
    @BeforeTest
    fun registerGraphics() = registerSkikoComposeImplementation()

    @Test
    fun shippedGeometryHoldsKnownCountriesWhereTheyAre() = runTest {
        val shapes = WorldGeometryStore.get()

        // The message carries the actual count, so a shrunken dataset shows its size in the
        // failure.
        assertTrue(shapes.all.size > 150, "${shapes.all.size} countries")
        val germany = assertNotNull(shapes.byCode["DEU"])
        assertEquals("Germany", germany.name)
        // Bounds are in world units and are converted back to degrees here; top maps to the
        // northern edge because world y grows southward.
        assertEquals(5.9, MercatorProjection.lonOf(germany.bounds.left.toDouble()), 0.5)
        assertEquals(15.0, MercatorProjection.lonOf(germany.bounds.right.toDouble()), 0.5)
        assertEquals(55.1, MercatorProjection.latOf(germany.bounds.top.toDouble()), 0.5)
        assertEquals(47.3, MercatorProjection.latOf(germany.bounds.bottom.toDouble()), 0.5)
        listOf("USA", "BRA", "JPN", "RUS", "AUS", "ZAF").forEach { assertNotNull(shapes.byCode[it], it) }
        // Every label anchor lies inside its own country.
        for (shape in shapes.all) {
            // Containment is tested at the last detail level, lodCount - 1.
            assertTrue(shape.containsWorldPoint(shape.labelWorld.x, shape.labelWorld.y, shapes.lodCount - 1), shape.code)
        }
    }

    @Test
    fun tapsHitTheCountryUnderThem() = runTest {
        val shapes = WorldGeometryStore.get()
        val camera = CameraState(lat = 46.0, lon = 2.0, zoom = 4.0, topPaddingPx = 0f)
        val viewport = Viewport(widthPx = 1200, heightPx = 900, density = 1f)
        val transform = CanvasCamera.transform(camera, viewport)
        // The level picked for zoom 4 is passed to every hit test below.
        val lod = CanvasCamera.lodForZoom(camera.zoom, shapes.lodCount)
        // Projects a coordinate to screen pixels and returns the code of the country whose fill
        // covers that pixel, or null.
        fun codeAt(lat: Double, lon: Double): String? {
            val at = CanvasCamera.project(camera, viewport, lat, lon)
            return CanvasHitTest.fillHit(shapes, LayerFilter.All, transform, HitQuery(at.x, at.y, 0f, 1f), lod)?.code
        }

        assertEquals("FRA", codeAt(48.85, 2.35)) // Paris
        assertEquals("ESP", codeAt(40.4, -3.7)) // Madrid
        // Open sea returns null rather than the nearest country.
        assertNull(codeAt(45.0, -10.0)) // Bay of Biscay
        // The filter limits hits to Spain, so the Paris point that hit France above now misses.
        assertNull(CanvasHitTest.fillHit(shapes, LayerFilter.Equals("ADM0_A3", "ESP"), transform,
            CanvasCamera.project(camera, viewport, 48.85, 2.35).let { HitQuery(it.x, it.y, 0f, 1f) }, lod))
    }

    @Test
    fun shippedStylesCompileWithTheLayersTheMapUses() = runTest {
        for (file in listOf("files/map/map-style.json", "files/map/map-style-dark.json")) {
            val style = MapStyleParser.parse(Res.readBytes(file).decodeToString())
            // The light and dark files must each list exactly these five layers, in this order.
            assertEquals(
                listOf("background", "countries-fill", "country-fill-selected", "countries-boundary", "countries-label"),
                style.layerIds,
                file,
            )
            // The selected-country layer fills nothing until a country is chosen.
            val selected = assertIs<StyleLayer.Fill>(style.layer("country-fill-selected"))
            assertEquals(LayerFilter.Equals("ADM0_A3", ""), selected.filter)
            assertIs<StyleLayer.Symbol>(style.layer("countries-label"))
        }
    }
}
