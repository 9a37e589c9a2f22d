package com.brivofen.data.multihop

import com.brivofen.data.VpnServer
import com.brivofen.data.db.MultiHopPairEntity
import com.brivofen.data.server.CountryAvailability
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.util.GeoMathUtils

/** A suggested country pair with its estimated round trip. */
data class RecommendedMultiHopPair(
    val entryCountry: String,
    val exitCountry: String,
    val estimatedLatencyMs: Int?,
)

/**
 * Suggests multi-hop pairs and estimates pairs' round trips: the measured ping to the entry
 * country's fastest server, plus the distance from there to the exit country's nearest server.
 */
class MultiHopRecommender {
    class Result(
        val recommended: List<RecommendedMultiHopPair>,
        /** Saved pair id to its estimate. */
        val estimates: Map<Long, Int>,
    )

    /**
     * Up to [MAX_RECOMMENDED] pairs not saved yet, entering through the open country with the
     * lowest ping, ordered by estimate.
     */
    fun recommendWithEstimates(
        countries: List<CountryAvailability>,
        servers: List<VpnServer>,
        latency: Map<String, ServerLatencyTracker.LatencyEntry>,
        savedPairs: List<MultiHopPairEntity>,
    ): Result {
        val open = countries.filterNot { it.isLockedForCaller() }.map { it.countryCode }
        val saved = savedPairs.map { it.entryCountry to it.exitCountry }.toSet()
        val entry = open.mapNotNull { code -> entryPing(code, servers, latency)?.let { code to it } }
            .minByOrNull { it.second }?.first
        val recommended = if (entry == null) emptyList() else open
            .filter { it != entry && (entry to it) !in saved }
            .map { RecommendedMultiHopPair(entry, it, estimate(entry, it, servers, latency)) }
            .sortedWith(compareBy(nullsLast()) { it.estimatedLatencyMs })
            .take(MAX_RECOMMENDED)
        val estimates = savedPairs.mapNotNull { pair ->
            estimate(pair.entryCountry, pair.exitCountry, servers, latency)?.let { pair.id to it }
        }.toMap()
        return Result(recommended, estimates)
    }

    private fun entryPing(code: String, servers: List<VpnServer>, latency: Map<String, ServerLatencyTracker.LatencyEntry>): Int? =
        inCountry(code, servers).mapNotNull { latency[it.id]?.latencyMs }.minOrNull()

    private fun estimate(
        entry: String,
        exit: String,
        servers: List<VpnServer>,
        latency: Map<String, ServerLatencyTracker.LatencyEntry>,
    ): Int? {
        val first = inCountry(entry, servers).filter { latency[it.id]?.latencyMs != null }
            .minByOrNull { latency.getValue(it.id).latencyMs!! } ?: return null
        val hop = inCountry(exit, servers)
            .minOfOrNull { GeoMathUtils.calculateDistanceDegrees(first.lat, first.lon, it.lat, it.lon) } ?: return null
        return latency.getValue(first.id).latencyMs!! + (hop * MS_PER_DEGREE).toInt()
    }

    private fun inCountry(code: String, servers: List<VpnServer>) =
        servers.filter { it.countryCode.equals(code, ignoreCase = true) && it.isActive && !it.isSyntheticRow }

    private companion object {
        const val MAX_RECOMMENDED = 3
        const val MS_PER_DEGREE = 1.2
    }
}
