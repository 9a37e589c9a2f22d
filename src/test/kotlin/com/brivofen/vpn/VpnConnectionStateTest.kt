/*
 * Checks that multiHopTargetOrNull gives the entry and exit countries of a Connected state marked
 * multi-hop, and null for a plain connection built with the defaults.
 */
package com.brivofen.vpn

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class VpnConnectionStateTest {

    @Test
    fun `only a multi-hop session names its route`() {
        val multiHop = VpnConnectionState.Connected(
            serverName = "Double VPN: DE → NL",
            connectedAt = 0L,
            isMultiHop = true,
            entryCountry = "DE",
            exitCountry = "NL",
        )
        assertEquals(MultiHopTarget("DE", "NL"), multiHop.multiHopTargetOrNull())
        assertNull(VpnConnectionState.Connected(serverName = "Berlin, Germany", connectedAt = 0L).multiHopTargetOrNull())
    }
}
