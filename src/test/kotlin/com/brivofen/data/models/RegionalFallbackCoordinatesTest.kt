package com.brivofen.data.models

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class RegionalFallbackCoordinatesTest {

    @Test
    fun `a country code of any case gives a point inside that country`() {
        val (lat, lon) = assertNotNull(RegionalFallbackCoordinates.getCountryCenter("de"))
        assertTrue(lat in 47.3..55.1 && lon in 5.9..15.0, "($lat, $lon) is not in Germany")
        assertEquals(RegionalFallbackCoordinates.getCountryCenter("DE"), RegionalFallbackCoordinates.getCountryCenter("de"))
    }

    @Test
    fun `a country across the antimeridian is centred on its land`() {
        val (lat, lon) = assertNotNull(RegionalFallbackCoordinates.getCountryCenter("RU"))
        assertTrue(lat in 50.0..70.0 && lon in 40.0..140.0, "($lat, $lon) is not in Russia")
    }

    @Test
    fun `an unknown or missing code has no center`() {
        assertNull(RegionalFallbackCoordinates.getCountryCenter("ZZ"))
        assertNull(RegionalFallbackCoordinates.getCountryCenter(null))
    }
}
