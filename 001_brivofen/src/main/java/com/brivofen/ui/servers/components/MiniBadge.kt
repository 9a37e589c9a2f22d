/*
 * Badge kinds: two fixed markers, and a route badge that carries a multi-hop target.
 */
package com.brivofen.ui.servers.components

import com.brivofen.vpn.MultiHopTarget

sealed interface MiniBadge {
    data object Flag : MiniBadge
    data object Flash : MiniBadge
    data class Route(val target: MultiHopTarget) : MiniBadge
}
