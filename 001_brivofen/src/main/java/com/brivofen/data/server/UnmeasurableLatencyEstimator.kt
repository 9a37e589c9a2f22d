package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.util.GeoMathUtils

/** A measured ping figure; [latencyMs] is `null` when the server did not answer. */
interface LatencyFigure {
    val latencyMs: Int?
}

/**
 * Latency estimates for servers that can't be measured (their address is withheld): the median
 * of the measured servers in the same country, else the nearest measured server scaled by
 * distance, else a figure from the distance to the user's country.
 */
object UnmeasurableLatencyEstimator {
    /** Milliseconds of round trip per degree of distance, beyond [BASE_MS]. */
    private const val MS_PER_DEGREE = 1.2
    private const val BASE_MS = 15

    /** Estimates for the servers [isUnmeasurable] names (by default those with a withheld address). */
    fun estimate(
        servers: List<VpnServer>,
        measured: Map<String, Int>,
        home: Pair<Double, Double>?,
        isUnmeasurable: (VpnServer) -> Boolean = { it.isAddressRedacted },
    ): Map<String, Int> {
        val known = servers.filter { !isUnmeasurable(it) && measured[it.id] != null }
        return servers.filter(isUnmeasurable).mapNotNull { server ->
            val sameCountry = known.filter { it.countryCode == server.countryCode }.map { measured.getValue(it.id) }.sorted()
            val estimate = when {
                sameCountry.isNotEmpty() -> sameCountry[sameCountry.size / 2]
                known.isNotEmpty() -> {
                    val nearest = known.minBy { distance(it, server.lat, server.lon) }
                    measured.getValue(nearest.id) + (distance(nearest, server.lat, server.lon) * MS_PER_DEGREE).toInt()
                }
                home != null -> BASE_MS + (GeoMathUtils.calculateDistanceDegrees(home.first, home.second, server.lat, server.lon) * MS_PER_DEGREE).toInt()
                else -> null
            }
            estimate?.let { server.id to it }
        }.toMap()
    }

    /** [estimate] for the servers with a withheld address, from ping measurements. */
    fun estimate(
        servers: List<VpnServer>,
        pings: Map<String, LatencyFigure>,
        home: Pair<Double, Double>?,
    ): Map<String, Int> =
        estimate(servers, pings.mapNotNull { (id, ping) -> ping.latencyMs?.let { id to it } }.toMap(), home) { it.isAddressRedacted }

    private fun distance(server: VpnServer, lat: Double, lon: Double): Double =
        GeoMathUtils.calculateDistanceDegrees(server.lat, server.lon, lat, lon)
}
