package com.brivofen.vpn

/** The country pair of a multi-hop connection: traffic enters in [entryCountry] and leaves in [exitCountry]. */
data class MultiHopTarget(
    val entryCountry: String,
    val exitCountry: String,
)
