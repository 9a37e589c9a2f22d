package com.brivofen.ui.platform.tunnel

/** One full picture of the host's network layout. */
data class MacNetworkTopology(
    val primaryName: String?,
    val services: List<MacNetworkService>,
    val serviceIds: Map<String, String>,
)
