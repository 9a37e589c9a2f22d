package com.brivofen.network

import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Desktop [NetworkMonitor] that detects connectivity by polling the JDK's network interfaces.
 */
class DesktopNetworkMonitor(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : NetworkMonitor {

    /**
     * Runs a blocking interface scan on the constructing thread. The first poll emits only if the
     * state has changed since construction.
     */
    private val _isNetworkAvailable = MutableStateFlow(isCurrentlyAvailable())
    override val isNetworkAvailable: StateFlow<Boolean> = _isNetworkAvailable.asStateFlow()

    private val _networkEvents =
        MutableSharedFlow<NetworkMonitor.NetworkEvent>(
            replay = 0,
            extraBufferCapacity = EVENT_BUFFER_CAPACITY,
        )
    override val networkEvents: SharedFlow<NetworkMonitor.NetworkEvent> =
        _networkEvents.asSharedFlow()

    // Serialises poll start/stop so concurrent callers cannot launch two pollers.
    private val lock = Any()

    private var pollJob: Job? = null

    override fun isCurrentlyAvailable(): Boolean {
        // If interface enumeration fails, the failure is logged and offline is reported.
        return runCatching {
            // getNetworkInterfaces returns null when none are found, and Collections.list then
            // throws, which is reported as offline. The inner runCatching means one failing
            // interface counts as unusable without hiding the rest.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .any { nic -> runCatching { nic.carriesInternet() }.getOrDefault(false) }
        }.onFailure { error ->
            UiLog.w("DesktopNetworkMonitor: interface enumeration failed (${error.message}); reporting offline")
        }.getOrDefault(false)
    }

    override fun startMonitoring() {
        synchronized(lock) {
            // Repeat calls are no-ops while a poller exists. After stopMonitoring, monitoring can
            // start again.
            if (pollJob != null) {
                UiLog.d("DesktopNetworkMonitor: already started")
                return
            }
            // Poll and diff, so only genuine transitions reach collectors.
            pollJob = scope.launch(Dispatchers.IO) {
                while (isActive) {
                    publishIfChanged(isCurrentlyAvailable())
                    delay(POLL_INTERVAL_MS)
                }
            }
        }
    }

    fun stopMonitoring() {
        synchronized(lock) {
            pollJob?.cancel()
            pollJob = null
        }
    }

    private fun publishIfChanged(available: Boolean) {
        // Equal readings emit nothing, so collectors see only real transitions.
        if (available == _isNetworkAvailable.value) return
        _isNetworkAvailable.value = available
        // tryEmit never suspends. With no subscriber the event is dropped. If a slow collector has
        // filled all 64 slots, tryEmit returns false and the event is lost, but the state flow is
        // still updated.
        _networkEvents.tryEmit(
            if (available) NetworkMonitor.NetworkEvent.Available
            else NetworkMonitor.NetworkEvent.Lost,
        )
        UiLog.d("DesktopNetworkMonitor: connectivity changed -> $available")
    }

    /**
     * Whether [this] has a routable address and is an up, non-loopback interface that is not
     * excluded by name or (on Windows) by adapter display name.
     */
    private fun NetworkInterface.carriesInternet(): Boolean =
        hasRoutableAddress() && isUsableInterface()

    private fun NetworkInterface.isUsableInterface(): Boolean =
        !isExcludedInterface(name) && !isExcludedWindowsAdapter() && isUp && !isLoopback

    /**
     * On Windows, excludes tunnel and virtual adapters by display name: any name ending in
     * [TUNNEL_SUFFIX] or containing one of [EXCLUDED_WINDOWS_ADAPTERS]. This is best-effort
     * display-name matching, not an exact identity check.
     */
    private fun NetworkInterface.isExcludedWindowsAdapter(): Boolean {
        if (!DesktopOs.isWindows()) return false
        val adapterName = displayName ?: ""
        if (adapterName.endsWith(TUNNEL_SUFFIX, ignoreCase = true)) return true
        return EXCLUDED_WINDOWS_ADAPTERS.any { adapterName.contains(it, ignoreCase = true) }
    }

    /**
     * Case-insensitive, so "utun3" and "UTUN0" are both excluded.
     */
    private fun isExcludedInterface(name: String): Boolean =
        EXCLUDED_INTERFACE_PREFIXES.any { name.startsWith(it, ignoreCase = true) }

    private fun NetworkInterface.hasRoutableAddress(): Boolean =
        interfaceAddresses.any { iface ->
            val addr = iface.address
            // One passing address is enough. An interface with only fe80:: addresses fails, while
            // private ranges such as 192.168.x.x pass.
            !addr.isLoopbackAddress && !addr.isLinkLocalAddress &&
                !addr.isAnyLocalAddress && !addr.isMulticastAddress
        }

    private companion object {
        /**
         * Transitions can surface up to about 3 s late.
         */
        const val POLL_INTERVAL_MS = 3_000L

        // Bounded so an emission with no live collector can never grow without limit.
        const val EVENT_BUFFER_CAPACITY = 64

        val EXCLUDED_INTERFACE_PREFIXES = listOf(
            "awdl", // Apple Wireless Direct Link (AirDrop)
            "llw", // low-latency WLAN
            "anpi",
            "utun", // VPN tunnels
            "ipsec",
            "vnic",
            "vmnet", // VMware
        )
        /**
         * The leading space matches "Foo Tunnel" but not "FooTunnel".
         */
        const val TUNNEL_SUFFIX = " Tunnel"
        val EXCLUDED_WINDOWS_ADAPTERS = listOf(
            "VirtualBox Host-Only",
            "VMware Virtual Ethernet",
            "TAP-Windows",
            "Wintun",
            "WireGuard",
            "Teredo",
            "ISATAP",
            "6to4",
            "Npcap Loopback",
            "KM-TEST Loopback",
        )
    }
}
