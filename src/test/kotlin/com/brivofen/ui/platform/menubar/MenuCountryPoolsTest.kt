/*
 * Checks that MenuCountryPools.of groups visible servers into per-country pools, one list for free
 * servers and one for premium, each pool carrying its country key and its server ids.
 */
package com.brivofen.ui.platform.menubar

import com.brivofen.data.VpnServer
import com.brivofen.data.server.ServerTier
import kotlin.test.Test
import kotlin.test.assertEquals

class MenuCountryPoolsTest {

    /**
     * Passes the id in two positions and 0.0 for both coordinates; servers are visible unless a
     * test says otherwise.
     */
    private fun server(id: String, country: String, code: String, tier: ServerTier, visible: Boolean = true) =
        VpnServer(id, country, id, code, 0.0, 0.0, tier, isVisible = visible)

    @Test
    fun `the region menu splits countries by tier and leaves hidden servers out`() {
        val pools = MenuCountryPools.of(
            listOf(
                server("fi-free", "Finland", "FI", ServerTier.FREE),
                server("fi-plus", "Finland", "FI", ServerTier.PREMIUM),
                server("de-plus", "Germany", "DE", ServerTier.PREMIUM),
                server("nl-hidden", "Netherlands", "NL", ServerTier.FREE, visible = false),
            ),
        )
        // Finland appears in both tiers because each pool holds one tier only, and the hidden
        // Netherlands server yields no pool. Free is compared as a list, so its order counts;
        // premium goes through a map, so its order does not.
        assertEquals(listOf("Finland" to setOf("fi-free")), pools.free.map { it.key to it.serverIds })
        assertEquals(
            mapOf("Finland" to setOf("fi-plus"), "Germany" to setOf("de-plus")),
            pools.premium.associate { it.key to it.serverIds },
        )
    }
}
