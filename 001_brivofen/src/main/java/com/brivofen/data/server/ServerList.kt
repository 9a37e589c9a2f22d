package com.brivofen.data.server

import com.brivofen.data.VpnServer
import com.brivofen.util.countryCodeToFlag
import java.util.Locale

/** How the server list is ordered; the sort toggle cycles through them. */
enum class SortOrder {
    A_TO_Z,
    Z_TO_A,
    BY_PING,
    BY_LOAD,
}

/**
 * One country of the server list: its servers in list order. [country] is the English name the
 * catalogue gives, and also the group's key.
 */
data class CountryGroup(
    val country: String,
    val countryCode: String,
    val servers: List<VpnServer>,
) {
    val flag: String
        get() = countryCodeToFlag(countryCode)

    val cityCount: Int
        get() = servers.distinctBy { it.city }.size

    /** The open server with the lowest latency, or `null` while none has a figure. */
    val bestPingServer: VpnServer?
        get() = servers.filter { !it.locked && it.latencyMs != null }.minByOrNull { it.latencyMs!! }

    /** Every server of the group is a synthetic row that shows no ping. */
    val isPinglessOnly: Boolean
        get() = servers.all { it.isSyntheticRow && !it.isXdrive }

    /** No figure yet, and at least one server is still being measured. */
    val isPingPending: Boolean
        get() = bestPingServer == null && servers.any { it.isLatencyPending }

    /** The server a tap on the country connects to (see [tappableServer]). */
    val tappableServer: VpnServer
        get() = servers.tappableServer() ?: servers.first()

    fun bestLoadPercent(): Int? = bestLoadPercent(this)
}

/** The lowest display load among the group's open servers, or `null` when none has one. */
fun bestLoadPercent(group: CountryGroup): Int? =
    group.servers.filter { !it.locked }.mapNotNull { it.displayLoadPercent }.minOrNull()

/**
 * The server a tap on these rows picks: the fastest open active server, else the first open one,
 * else the first of all (a locked one, which the caller reports as premium-required); `null` for
 * an empty list.
 */
fun List<VpnServer>.tappableServer(): VpnServer? {
    val open = filter { !it.locked && it.isActive }
    return open.filter { it.latencyMs != null }.minByOrNull { it.latencyMs!! }
        ?: open.firstOrNull()
        ?: firstOrNull()
}

/** Groups servers by country, keeping the order in which each country first appears. */
fun List<VpnServer>.toCountryGroups(): List<CountryGroup> =
    groupBy { it.country }.map { (country, servers) -> CountryGroup(country, servers.first().countryCode, servers) }

/**
 * The list as shown: filtered by [query] (matched against the server's city and country, the
 * country's localized name and its search aliases) and ordered by [sortOrder]. Name orders sort by
 * the localized country name, then city; the ping order puts servers without a figure last; the
 * load order puts servers without a load last.
 */
fun buildServerDisplayList(
    servers: List<VpnServer>,
    query: String,
    sortOrder: SortOrder,
    localizedName: (String) -> String,
    searchAliases: (String) -> Collection<String>,
): List<VpnServer> {
    val needle = query.trim().lowercase(Locale.ROOT)
    val filtered = if (needle.isEmpty()) servers else servers.filter { server ->
        sequenceOf(server.city, server.country, server.countryCode, localizedName(server.country))
            .plus(searchAliases(server.country))
            .any { it.lowercase(Locale.ROOT).contains(needle) }
    }
    val byName = compareBy<VpnServer>({ localizedName(it.country).lowercase(Locale.ROOT) }, { it.city })
    return when (sortOrder) {
        SortOrder.A_TO_Z -> filtered.sortedWith(byName)
        SortOrder.Z_TO_A -> filtered.sortedWith(byName.reversed())
        SortOrder.BY_PING -> filtered.sortedWith(compareBy<VpnServer, Int?>(nullsLast()) { it.latencyMs }.then(byName))
        SortOrder.BY_LOAD -> filtered.sortedWith(compareBy<VpnServer, Int?>(nullsLast()) { it.displayLoadPercent }.then(byName))
    }
}

/** The load at which a server stops counting as lightly loaded. */
const val LOAD_KNEE_PERCENT = 60

/** Loads from here up are shown as saturated. */
private const val SATURATED_LOAD_PERCENT = 85

/** The band a load falls in, which picks the load meter's colour. */
enum class ServerLoadLevel {
    LOW,
    MODERATE,
    SATURATED,
}

fun serverLoadLevel(loadPercent: Int): ServerLoadLevel = when {
    loadPercent >= SATURATED_LOAD_PERCENT -> ServerLoadLevel.SATURATED
    loadPercent >= LOAD_KNEE_PERCENT -> ServerLoadLevel.MODERATE
    else -> ServerLoadLevel.LOW
}

/** The load shown for this row, or `null` for synthetic rows and servers out of service. */
val VpnServer.displayLoadPercent: Int?
    @JvmName("displayLoadPercentOf")
    get() = if (isSyntheticRow || !isActive) null else load.coerceIn(0, 100)

/** Same as [displayLoadPercent]. */
fun VpnServer.getDisplayLoadPercent(): Int? = displayLoadPercent

/** Same as [displayLoadPercent]. */
@JvmName("displayLoadPercentFor")
fun getDisplayLoadPercent(server: VpnServer): Int? = server.displayLoadPercent

/** The catalogue withholds this server's dial address, so it can't be measured directly. */
val VpnServer.isAddressRedacted: Boolean
    get() = !isSyntheticRow && host.isNullOrBlank() && ipAddress.isNullOrBlank() && address.isNullOrBlank()
