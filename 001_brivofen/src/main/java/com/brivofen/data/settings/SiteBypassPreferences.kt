/*
 * Stores the split-tunnelling settings in a PreferencesStore and reads them back as one
 * SiteBypassSettings flow. The route mode is stored by enum name, the two lists as JSON string
 * arrays, and the Russian-services switch as a boolean. List changes go through add, remove or
 * replace, which run under one mutex. Each reads the current list straight from the store, checks
 * entries with SiteTargetSyntax and the size cap, writes the whole list back, and returns the
 * outcome as a SiteListResult. Unreadable stored values are reported through onCorruption and read
 * as their defaults.
 */
package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/** How the site lists steer traffic. */
enum class SiteRouteMode {
    /** Everything goes through the tunnel except the listed sites. */
    BYPASS_LISTED,

    /** Only the listed sites go through the tunnel. */
    ONLY_LISTED,
}

/** The split-tunnelling settings: the mode, the listed domains and IP targets, and the Russian-services bypass. */
data class SiteBypassSettings(
    val routeMode: SiteRouteMode = SiteRouteMode.BYPASS_LISTED,
    val customDomains: Set<String> = emptySet(),
    val ipTargets: Set<String> = emptySet(),
    val bypassRussianServices: Boolean = false,
) {
    /**
     * True when either list has an entry; the route mode and the Russian-services switch do not
     * count.
     */
    val hasTargets: Boolean get() = customDomains.isNotEmpty() || ipTargets.isNotEmpty()
}

/** The outcome of a change to one of the site lists. */
sealed interface SiteListResult {
    data object Applied : SiteListResult

    /** The entry is already listed. */
    data object Duplicate : SiteListResult

    /** The entry to remove is not listed. */
    data object NotFound : SiteListResult

    /** The list would hold more than [limit] entries. */
    data class LimitExceeded(val limit: Int) : SiteListResult

    /** [entry] does not pass [SiteTargetSyntax]. */
    data class Invalid(val entry: String) : SiteListResult
}

/**
 * The [SiteBypassSettings], with each list stored as a JSON array. A stored value that cannot be
 * read is reported through [onCorruption] and read as its default.
 */
class SiteBypassPreferences(
    private val store: PreferencesStore,
    private val onCorruption: (String) -> Unit = {},
) {
    // Serializes the read-check-write of add, remove and replace, so two concurrent adds to the
    // same list cannot both read the old list and lose one entry. The route-mode and switch
    // setters do not take this lock.
    private val listLock = Mutex()

    val settingsFlow: Flow<SiteBypassSettings> = combine(
        store.stringFlow(KEY_ROUTE_MODE),
        store.stringFlow(KEY_DOMAINS),
        store.stringFlow(KEY_IP_TARGETS),
        store.booleanFlow(KEY_BYPASS_RU, false),
    ) { mode, domains, ipTargets, bypassRu ->
        SiteBypassSettings(
            routeMode = routeModeOf(mode),
            customDomains = decodeList(KEY_DOMAINS, domains),
            ipTargets = decodeList(KEY_IP_TARGETS, ipTargets),
            bypassRussianServices = bypassRu,
        )
    }

    // Takes the first emission of the combined flow, which comes only once each of the four store
    // flows has emitted.
    suspend fun getSettings(): SiteBypassSettings = settingsFlow.first()

    suspend fun setRouteMode(mode: SiteRouteMode) = store.putString(KEY_ROUTE_MODE, mode.name)

    suspend fun setBypassRussianServices(enabled: Boolean) = store.putBoolean(KEY_BYPASS_RU, enabled)

    suspend fun addCustomDomain(domain: String): SiteListResult =
        add(KEY_DOMAINS, domain, SiteTargetSyntax::isValidDomainSuffix)

    suspend fun removeCustomDomain(domain: String): SiteListResult = remove(KEY_DOMAINS, domain)

    suspend fun setCustomDomains(domains: Collection<String>): SiteListResult =
        replace(KEY_DOMAINS, domains, SiteTargetSyntax::isValidDomainSuffix)

    suspend fun addIpTarget(target: String): SiteListResult = add(KEY_IP_TARGETS, target, SiteTargetSyntax::isValidIpTarget)

    suspend fun removeIpTarget(target: String): SiteListResult = remove(KEY_IP_TARGETS, target)

    suspend fun setIpTargets(targets: Collection<String>): SiteListResult =
        replace(KEY_IP_TARGETS, targets, SiteTargetSyntax::isValidIpTarget)

    // The checks run in order: an invalid entry is reported before a duplicate, and a duplicate
    // before the cap. With 200 entries stored, adding a listed one gives Duplicate and adding a
    // new one gives LimitExceeded(200).
    private suspend fun add(key: String, entry: String, valid: (String) -> Boolean): SiteListResult = listLock.withLock {
        val current = decodeList(key, store.getString(key))
        when {
            !valid(entry) -> SiteListResult.Invalid(entry)
            entry in current -> SiteListResult.Duplicate
            current.size >= MAX_LIST_SIZE -> SiteListResult.LimitExceeded(MAX_LIST_SIZE)
            else -> write(key, current + entry)
        }
    }

    private suspend fun remove(key: String, entry: String): SiteListResult = listLock.withLock {
        val current = decodeList(key, store.getString(key))
        if (entry in current) write(key, current - entry) else SiteListResult.NotFound
    }

    private suspend fun replace(key: String, entries: Collection<String>, valid: (String) -> Boolean): SiteListResult =
        listLock.withLock {
            // Only the first invalid entry is reported, and then nothing is written. Repeated
            // entries are merged before the cap is checked, so 201 items with one repeat (200
            // distinct) pass.
            val invalid = entries.firstOrNull { !valid(it) }
            when {
                invalid != null -> SiteListResult.Invalid(invalid)
                entries.toSet().size > MAX_LIST_SIZE -> SiteListResult.LimitExceeded(MAX_LIST_SIZE)
                else -> write(key, entries.toSet())
            }
        }

    private suspend fun write(key: String, entries: Set<String>): SiteListResult {
        store.putString(key, Json.encodeToString(LIST, entries.toList()))
        return SiteListResult.Applied
    }

    // Keeps the stored order in a LinkedHashSet, so writing back after an add puts the new entry
    // last. A null value, meaning the key was never written, is empty without a report. A parse
    // failure reports the key with at most 80 characters of the error message.
    private fun decodeList(key: String, stored: String?): Set<String> {
        if (stored == null) return emptySet()
        return runCatching { Json.decodeFromString(LIST, stored).toCollection(LinkedHashSet()) }
            .onFailure { onCorruption("$key is unreadable (${it.message?.take(CORRUPTION_DETAIL)}) — read as empty") }
            .getOrDefault(emptySet())
    }

    // A missing value is the default without a report. An unknown name is reported and read as
    // BYPASS_LISTED, but the stored text is left as it is, so the report repeats on later reads.
    private fun routeModeOf(stored: String?): SiteRouteMode {
        if (stored == null) return SiteRouteMode.BYPASS_LISTED
        return SiteRouteMode.entries.firstOrNull { it.name == stored }
            ?: SiteRouteMode.BYPASS_LISTED.also { onCorruption("unknown route mode '$stored' — read as BYPASS_LISTED") }
    }

    companion object {
        /** The most entries each list holds. */
        const val MAX_LIST_SIZE = 200
        private const val CORRUPTION_DETAIL = 80
        private const val KEY_ROUTE_MODE = "route_mode"
        private const val KEY_DOMAINS = "custom_domains"
        private const val KEY_IP_TARGETS = "ip_targets"
        private const val KEY_BYPASS_RU = "bypass_russian_services"
        private val LIST = ListSerializer(String.serializer())
    }
}
