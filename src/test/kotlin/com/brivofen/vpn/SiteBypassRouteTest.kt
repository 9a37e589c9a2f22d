/*
 * Checks when SiteBypassSettings.toRouteOrNull builds a route. ONLY_LISTED with no entries gives
 * null. ONLY_LISTED with a domain gives a route that carries that domain, and BYPASS_LISTED gives
 * a route even with empty lists.
 */
package com.brivofen.vpn

import com.brivofen.data.settings.SiteBypassSettings
import com.brivofen.data.settings.SiteRouteMode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class SiteBypassRouteTest {

    @Test
    fun `only-listed routing with an empty list builds no route`() {
        assertNull(SiteBypassSettings(routeMode = SiteRouteMode.ONLY_LISTED).toRouteOrNull())
    }

    @Test
    fun `a list or another mode builds the route`() {
        val listed = SiteBypassSettings(routeMode = SiteRouteMode.ONLY_LISTED, customDomains = setOf("example.com"))
        assertEquals(setOf("example.com"), assertNotNull(listed.toRouteOrNull()).domains)
        assertNotNull(SiteBypassSettings(routeMode = SiteRouteMode.BYPASS_LISTED).toRouteOrNull())
    }
}
