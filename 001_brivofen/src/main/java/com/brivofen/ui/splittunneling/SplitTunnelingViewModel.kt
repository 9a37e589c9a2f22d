package com.brivofen.ui.splittunneling

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.core.vm.stateInVm
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.SiteBypassSettings
import com.brivofen.data.settings.SiteListResult
import com.brivofen.data.settings.SiteRouteMode
import com.brivofen.data.settings.SiteTargetSyntax
import com.brivofen.ui.platform.VpnController
import com.brivofen.ui.splittunneling.SiteEntryError.DOMAIN_BAD_CHARACTERS
import com.brivofen.ui.splittunneling.SiteEntryError.DOMAIN_INCOMPLETE
import com.brivofen.ui.splittunneling.SiteEntryError.DOMAIN_IS_IP
import com.brivofen.ui.splittunneling.SiteEntryError.DOMAIN_NON_ASCII
import com.brivofen.ui.splittunneling.SiteEntryError.DOMAIN_TOO_LONG
import com.brivofen.ui.splittunneling.SiteEntryError.EMPTY
import com.brivofen.ui.splittunneling.SiteEntryError.IP_MALFORMED
import com.brivofen.ui.splittunneling.SiteEntryError.IP_RESERVED
import com.brivofen.ui.splittunneling.SiteEntryError.IP_TOO_BROAD
import com.brivofen.ui.util.UiLog
import com.brivofen.util.idnToAscii
import com.brivofen.vpn.SiteBypassRoute
import com.brivofen.vpn.VpnConnectionState
import com.brivofen.vpn.toRouteOrNull
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Screen state for site split tunnelling. Edits run in viewModelScope, while reconnects run in
 * appScope so they are not cancelled with this ViewModel.
 */
open class SplitTunnelingViewModel(
    private val siteBypassPreferences: SiteBypassPreferences,
    private val vpnController: VpnController,
    private val appScope: CoroutineScope,
) : ViewModel() {

    /**
     * Holds the default SiteBypassSettings until the first emission, and exportList reads .value,
     * so an export before then sees the defaults.
     */
    val siteBypassSettings: StateFlow<SiteBypassSettings> =
        siteBypassPreferences.settingsFlow.stateInVm(this, SiteBypassSettings())

    /**
     * Connecting counts as active here, but applyByReconnecting acts only on Connected.
     */
    val isTunnelActive: StateFlow<Boolean> = vpnController.state
        .map { it is VpnConnectionState.Connected || it is VpnConnectionState.Connecting }
        .stateInVm(this, false)

    /** True while the settings the live tunnel was built with differ from the saved ones,
     *  compared by [builderInput]. */
    val pendingApply: StateFlow<Boolean> = combine(siteBypassSettings, SiteBypassApplyTracker.applied) { saved, applied ->
        applied != null && builderInput(applied) != builderInput(saved)
    }.stateInVm(this, false)

    private val _domainInput = MutableStateFlow("")
    val domainInput: StateFlow<String> = _domainInput.asStateFlow()

    private val _domainError = MutableStateFlow<SiteEntryError?>(null)
    val domainError: StateFlow<SiteEntryError?> = _domainError.asStateFlow()

    private val _ipInput = MutableStateFlow("")
    val ipInput: StateFlow<String> = _ipInput.asStateFlow()

    private val _ipError = MutableStateFlow<SiteEntryError?>(null)
    val ipError: StateFlow<SiteEntryError?> = _ipError.asStateFlow()

    private val _transferNotice = MutableStateFlow<SiteTransferNotice?>(null)
    val transferNotice: StateFlow<SiteTransferNotice?> = _transferNotice.asStateFlow()

    init {
        SiteBypassApplyTracker.ensureStarted(appScope, vpnController.state, siteBypassPreferences)
    }

    fun setBypassRussianServices(enabled: Boolean) = mutate("toggle RU bypass") {
        siteBypassPreferences.setBypassRussianServices(enabled)
    }

    fun setRouteMode(mode: SiteRouteMode) = mutate("set route mode") {
        siteBypassPreferences.setRouteMode(mode)
    }

    fun onDomainInputChange(value: String) {
        _domainInput.value = value
        _domainError.value = null
    }

    fun onIpInputChange(value: String) {
        _ipInput.value = value
        _ipError.value = null
    }

    fun submitDomain(onAdded: () -> Unit = {}) {
        // Rejections from parsing are shown at once. An accepted value can still be refused by
        // storage, and a storage Invalid is shown as DOMAIN_BAD_CHARACTERS.
        when (val parsed = normalizeDomain(_domainInput.value)) {
            is SiteEntryParse.Rejected -> _domainError.value = parsed.error
            is SiteEntryParse.Accepted -> mutate("add domain") {
                val result = siteBypassPreferences.addCustomDomain(parsed.value)
                // Always assigned, so a successful add also clears any earlier error.
                _domainError.value = addErrorOf(result, DOMAIN_BAD_CHARACTERS)
                if (result is SiteListResult.Applied) {
                    // The input is cleared only on Applied, so a duplicate or over-limit entry
                    // stays in the field to be edited.
                    _domainInput.value = ""
                    onAdded()
                }
            }
        }
    }

    fun submitIpTarget(onAdded: () -> Unit = {}) {
        when (val parsed = normalizeIpTarget(_ipInput.value)) {
            is SiteEntryParse.Rejected -> _ipError.value = parsed.error
            is SiteEntryParse.Accepted -> mutate("add IP target") {
                val result = siteBypassPreferences.addIpTarget(parsed.value)
                _ipError.value = addErrorOf(result, IP_MALFORMED)
                if (result is SiteListResult.Applied) {
                    _ipInput.value = ""
                    onAdded()
                }
            }
        }
    }

    fun removeCustomDomain(domain: String) = mutate("remove domain") {
        siteBypassPreferences.removeCustomDomain(domain)
    }

    fun removeIpTarget(target: String) = mutate("remove IP target") {
        siteBypassPreferences.removeIpTarget(target)
    }

    fun dismissTransferNotice() {
        _transferNotice.value = null
    }

    /**
     * Exports the list through [write], and only when there are targets and the payload decodes
     * back to the saved lists and route mode. An empty list is refused so [write] never replaces
     * an earlier export with nothing.
     */
    fun exportList(write: (String) -> Unit) {
        val settings = siteBypassSettings.value
        // Nothing is passed to write for an empty list.
        if (!settings.hasTargets) {
            _transferNotice.value = SiteTransferNotice.ExportEmpty
            return
        }
        val payload = encodeTransfer(settings)
        val roundTrip = decodeTransfer(payload)
        // Any entry that decodeTransfer would normalize differently or skip fails this check, so a
        // payload is only handed out when importing it gives back the same lists and mode.
        val survives = roundTrip != null &&
            roundTrip.domains == settings.customDomains &&
            roundTrip.ipTargets == settings.ipTargets &&
            roundTrip.routeMode == settings.routeMode
        if (!survives) {
            UiLog.w(
                "SplitTunnelingViewModel: export round-trip failed (${settings.customDomains.size} domains, " +
                    "${settings.ipTargets.size} IPs) — nothing copied"
            )
            _transferNotice.value = SiteTransferNotice.ExportFailed
            return
        }
        write(payload)
        _transferNotice.value = SiteTransferNotice.Exported(
            settings.customDomains.size,
            settings.ipTargets.size,
        )
    }

    /**
     * Imports a settings-shaped payload or a bare list. Unreadable or empty payloads, batches
     * refused by [importRefusal] and writes refused by storage are reported through
     * [transferNotice].
     */
    fun importList(text: String) {
        val parsed = decodeTransfer(text)
        // A payload carrying only a mode or RU flag, with no usable entry, is treated as
        // unreadable and changes nothing.
        if (parsed == null || (parsed.domains.isEmpty() && parsed.ipTargets.isEmpty())) {
            _transferNotice.value = SiteTransferNotice.ImportUnreadable
            return
        }
        importRefusal(parsed)?.let {
            _transferNotice.value = it
            return
        }
        mutate("import list", onFailure = { _transferNotice.value = SiteTransferNotice.ImportFailed }) {
            // A list missing from the payload leaves the saved list untouched.
            val domainResult = if (parsed.domains.isNotEmpty()) {
                siteBypassPreferences.setCustomDomains(parsed.domains)
            } else {
                null
            }
            val ipResult = if (parsed.ipTargets.isNotEmpty()) {
                siteBypassPreferences.setIpTargets(parsed.ipTargets)
            } else {
                null
            }
            val storageResults = listOfNotNull(domainResult, ipResult)
            // If either write is refused, the mode and RU flag are not written. A list written
            // before the refusal is not undone here.
            if (storageResults.any { it !is SiteListResult.Applied }) {
                UiLog.w("SplitTunnelingViewModel: import refused by storage ($storageResults)")
                _transferNotice.value = SiteTransferNotice.ImportFailed
                return@mutate
            }
            parsed.routeMode?.let { siteBypassPreferences.setRouteMode(it) }
            parsed.bypassRussianServices?.let { siteBypassPreferences.setBypassRussianServices(it) }
            _transferNotice.value = SiteTransferNotice.Imported(
                domains = parsed.domains.size,
                ipTargets = parsed.ipTargets.size,
                skipped = parsed.skipped,
            )
        }
    }

    /**
     * An import is a batch: it is refused whole when either list is over the size limit or
     * carries an entry the storage syntax rejects.
     */
    private fun importRefusal(parsed: SiteBypassTransfer): SiteTransferNotice? = when {
        // Each list is capped at 200 on its own. For example, 201 domains refuse the whole import
        // even if the IP list is small.
        parsed.domains.size > 200 ||
            parsed.ipTargets.size > 200 ->
            SiteTransferNotice.ImportTooLarge(200)
        // Entries were already normalized by decodeTransfer. This checks them against the storage
        // syntax as well, so one bad entry fails the batch.
        !parsed.domains.all(SiteTargetSyntax::isValidDomainSuffix) ||
            !parsed.ipTargets.all(SiteTargetSyntax::isValidIpTarget) -> SiteTransferNotice.ImportFailed
        else -> null
    }

    /**
     * Reconnects an active tunnel so the saved settings take effect. Multi-hop reconnects with its
     * entry and exit countries; otherwise the connected server is reconnected.
     */
    fun applyByReconnecting() {
        val state = vpnController.state.value as? VpnConnectionState.Connected ?: return

        val entry = state.entryCountry
        val exit = state.exitCountry
        // A multi-hop state without both countries falls back to reconnecting the connected
        // server.
        if (state.isMultiHop && entry != null && exit != null) {
            appScope.launch {
                try {
                    vpnController.reconnectMultiHop(entry, exit)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    UiLog.e(e, "SplitTunnelingViewModel: multi-hop reapply failed")
                }
            }
        } else {
            vpnController.connectWithReachability(vpnController.connectedServer.value)
        }
    }

    /**
     * Cancellation is rethrown so a cleared ViewModel stops without being logged as a failure. Any
     * other exception is logged and reported through onFailure.
     */
    private fun mutate(action: String, onFailure: (() -> Unit)? = null, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiLog.e(e, "SplitTunnelingViewModel: failed to $action")
                onFailure?.invoke()
            }
        }
    }

    private fun addErrorOf(result: SiteListResult, invalidFallback: SiteEntryError): SiteEntryError? = when (result) {
        // NotFound carries no error for an add, so it maps to null like Applied.
        SiteListResult.Applied, SiteListResult.NotFound -> null
        SiteListResult.Duplicate -> SiteEntryError.DUPLICATE
        is SiteListResult.LimitExceeded -> SiteEntryError.LIMIT_REACHED
        is SiteListResult.Invalid -> invalidFallback
    }

    companion object {
        private const val ASCII_LIMIT = 128
        /**
         * Upper bound on the textual length of a DNS name.
         */
        private const val MAX_DOMAIN_LENGTH = 253
        private const val IPV4_UNSPECIFIED = "0.0.0.0"
        private const val IPV6_UNSPECIFIED = "::"
        // Loopback and multicast addresses are refused as targets even though they are well-formed.
        private const val IPV6_LOOPBACK = "::1"
        private const val IPV6_MULTICAST_PREFIX = "ff"
        private const val IPV4_LOOPBACK_OCTET = 127
        private const val IPV4_MULTICAST_FLOOR = 224
        private val IPV4_REGEX = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

        // Lower-case ASCII LDH with at least one interior dot; excludes single labels.
        private val DNS_LABEL_REGEX = Regex("^[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+$")

        fun normalizeDomain(raw: String): SiteEntryParse {
            var host = raw.trim()
            if (host.isEmpty()) return rejected(EMPTY)
            host = host.removePrefix("http://").removePrefix("https://")
            host = host.substringBefore('/').substringBefore('?').substringBefore('#')
            host = host.substringAfterLast('@')
            // More than one colon (an unbracketed IPv6 literal) or brackets mean this is an address,
            // not a hostname — refuse before any stripping could mangle the literal.
            if (host.count { it == ':' } > 1 || host.startsWith('[')) return rejected(DOMAIN_IS_IP)
            host = host.substringBefore(':')
            // Trailing dots are dropped, so "example.com." is stored as "example.com".
            host = host.trim('.', '/', ' ')
            if (host.isEmpty()) return rejected(EMPTY)
            if (IPV4_REGEX.matches(host)) return rejected(DOMAIN_IS_IP)
            // Single labels such as "localhost" are refused before any IDN conversion.
            if (!host.contains('.')) return rejected(DOMAIN_INCOMPLETE)
            // Length bound, applied both before and after Punycode expansion (idnToAscii can grow it).
            if (host.length > MAX_DOMAIN_LENGTH) return rejected(DOMAIN_TOO_LONG)
            val ascii = idnToAscii(host)
                ?: return rejected(if (host.any { it.code >= ASCII_LIMIT }) DOMAIN_NON_ASCII else DOMAIN_BAD_CHARACTERS)
            val normalized = ascii.lowercase(Locale.ROOT)
            if (normalized.length > MAX_DOMAIN_LENGTH) return rejected(DOMAIN_TOO_LONG)
            if (!DNS_LABEL_REGEX.matches(normalized)) return rejected(DOMAIN_BAD_CHARACTERS)
            return SiteEntryParse.Accepted(normalized)
        }

        /**
         * Accepts an address, or an address with a CIDR prefix. Broad, reserved, or structurally
         * invalid targets are rejected at capture.
         */
        fun normalizeIpTarget(raw: String): SiteEntryParse {
            // IPv6 hex digits are case-insensitive, so the whole target is held lower-case.
            val trimmed = raw.trim().lowercase(Locale.ROOT)
            if (trimmed.isEmpty()) return rejected(EMPTY)
            val (address, suffix) = splitIpTarget(trimmed) ?: return rejected(IP_MALFORMED)
            val isV6 = ':' in address
            when {
                // /0 is reported as too broad rather than left to the validator to call malformed.
                suffix == 0 -> return rejected(IP_TOO_BROAD)
                address == IPV4_UNSPECIFIED || address == IPV6_UNSPECIFIED -> return rejected(IP_TOO_BROAD)
            }
            // Reuse the storage-layer validator so the acceptance rule lives in one place.
            val candidate = if (suffix == null) address else "$address/$suffix"
            // The validator sees the bracket-free, lower-cased form, and that is the form stored.
            if (!SiteTargetSyntax.isValidIpTarget(candidate)) return rejected(IP_MALFORMED)
            // No minimum for bare addresses; with an explicit prefix, below /8 (IPv4) or
            // /16 (IPv6) is rejected.
            val minSuffix = if (isV6) MIN_IPV6_PREFIX else MIN_IPV4_PREFIX
            if (suffix != null && suffix < minSuffix) return rejected(IP_TOO_BROAD)
            if (isReservedAddress(address, isV6)) return rejected(IP_RESERVED)
            return SiteEntryParse.Accepted(candidate)
        }

        /**
         * Splits `address[/prefix]`, stripping surrounding brackets from the address. Null when
         * the prefix is not a number.
         */
        private fun splitIpTarget(trimmed: String): Pair<String, Int?>? {
            val slash = trimmed.indexOf('/')
            // The split happens before the brackets are removed, so "[2001:db8::1]/64" gives
            // "2001:db8::1" and 64.
            val address = (if (slash < 0) trimmed else trimmed.substring(0, slash)).removeSurrounding("[", "]")
            if (slash < 0) return address to null
            val suffix = trimmed.substring(slash + 1).toIntOrNull() ?: return null
            return address to suffix
        }

        /** Smallest CIDR prefix length accepted for IPv4 and IPv6 targets. */
        const val MIN_IPV4_PREFIX = 8
        const val MIN_IPV6_PREFIX = 16

        // Transfer payload layout; import reads the same keys leniently.
        private val TRANSFER_JSON = Json { prettyPrint = true }
        private const val TRANSFER_VERSION = 1
        private const val KEY_VERSION = "version"
        private const val KEY_MODE = "mode"
        private const val KEY_BYPASS_RU = "bypassRussianServices"
        private const val KEY_DOMAINS = "domains"
        private const val KEY_IPS = "ips"

        /** Both lists the import may read. */
        private val TRANSFER_LIST_KEYS = listOf(KEY_DOMAINS, KEY_IPS)

        /** A JSON parse error can echo the payload; keep the breadcrumb short. */
        private const val PARSE_ERROR_EXCERPT = 80

        /**
         * Serialises to the settings-shaped layout with both lists sorted. The caller round-trips
         * the result before handing it out.
         */
        fun encodeTransfer(settings: SiteBypassSettings): String = TRANSFER_JSON.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                // decodeTransfer does not read the version key.
                put(KEY_VERSION, TRANSFER_VERSION)
                // Written by enum name. On import a name that matches no entry gives a null mode,
                // so the saved mode is kept.
                put(KEY_MODE, settings.routeMode.name)
                put(KEY_BYPASS_RU, settings.bypassRussianServices)
                putJsonArray(KEY_DOMAINS) {
                    // Sorted so the same settings always export the same text.
                    settings.customDomains.sorted()
                        .forEach { add(it) }
                }
                putJsonArray(KEY_IPS) {
                    settings.ipTargets.sorted()
                        .forEach { add(it) }
                }
            },
        )

        /** Null when the payload is not JSON, or is neither an object nor an array; an object
         *  lacking both lists decodes to an empty import. */
        fun decodeTransfer(text: String): SiteBypassTransfer? {
            val root = try {
                Json.parseToJsonElement(text.trim())
            } catch (e: SerializationException) {
                // Breadcrumb only, kept short, since the parser message can echo the input.
                UiLog.w(
                    "SplitTunnelingViewModel: import payload is not JSON " +
                        "(${e.message?.take(PARSE_ERROR_EXCERPT)})",
                )
                // Callers report null as an unreadable import.
                return null
            }
            // An object is read only through its list fields; its other values never reach the
            // entry parser below.
            val entries = when (root) {
                is JsonObject -> TRANSFER_LIST_KEYS.flatMap { (root[it] as? JsonArray).orEmpty() }
                is JsonArray -> root
                else -> return null
            }
            // Sets drop entries that normalize the same, keeping payload order. "Example.com" and
            // "example.com" become one domain, and the duplicate is not counted as skipped.
            val domains = LinkedHashSet<String>()
            val ipTargets = LinkedHashSet<String>()
            // Counts non-string elements and strings that neither parser accepts.
            var skipped = 0
            for (element in entries) {
                // A list element that is not a JSON string is counted as skipped, like any other
                // entry this parser cannot use.
                val raw = element.stringOrNull()
                // Both parsers run on every string. One that parses as an IP target is filed as
                // one, whichever list it came from.
                val asIp = raw?.let(::normalizeIpTarget)
                val asDomain = raw?.let(::normalizeDomain)
                when {
                    asIp is SiteEntryParse.Accepted -> ipTargets.add(asIp.value)
                    asDomain is SiteEntryParse.Accepted -> domains.add(asDomain.value)
                    else -> skipped++
                }
            }
            return SiteBypassTransfer(
                domains = domains,
                ipTargets = ipTargets,
                routeMode = ((root as? JsonObject)?.get("mode")?.stringOrNull())
                    ?.let { name -> SiteRouteMode.entries.firstOrNull { it.name == name } },
                bypassRussianServices = ((root as? JsonObject)?.get(KEY_BYPASS_RU) as? JsonPrimitive)?.booleanOrNull,
                skipped = skipped,
            )
        }

        private fun rejected(error: SiteEntryError): SiteEntryParse = SiteEntryParse.Rejected(error)

        /**
         * The settings that enter the tunnel builder, as a [SiteBypassRoute]. The RU bypass flag
         * only counts under BYPASS_LISTED, so it is cleared for any other mode.
         *
         * `null` for settings that cannot build a route.
         */
        private fun builderInput(settings: SiteBypassSettings): SiteBypassRoute? {
            val route = settings.toRouteOrNull() ?: return null
            // With RU bypass on under another mode, the result equals RU bypass off, so toggling
            // it there does not set pendingApply.
            return route.copy(bypassRussianServices = route.bypassRussianServices && route.routeMode == SiteRouteMode.BYPASS_LISTED)
        }

        /** True when [address] is loopback (`::1`, first octet 127) or multicast (`ff..`, first
         *  octet 224 and above). */
        private fun isReservedAddress(address: String, isV6: Boolean): Boolean {
            if (isV6) {
                return address == IPV6_LOOPBACK || address.startsWith(IPV6_MULTICAST_PREFIX)
            }
            val firstOctet = address.substringBefore('.').toIntOrNull()
            return firstOctet == IPV4_LOOPBACK_OCTET || (firstOctet != null && firstOctet >= IPV4_MULTICAST_FLOOR)
        }

        // Non-strings return null rather than their rendering: `5`, `true` and an object legitimately
        // stringify, and none of them is a target the user wrote. Every list field of the transfer
        // format carries strings, so there is nothing here to be lenient about.
        private fun JsonElement.stringOrNull(): String? =
            (this as? JsonPrimitive)?.takeIf { it.isString }?.content
    }
}
