/*
 * Reads and writes one network service's web and secure-web proxy settings, plus its auto-proxy
 * and discovery flags, by running `networksetup` and parsing its `Key: value` output. `read`
 * builds a snapshot that `applyTunnel` points at the tunnel, and `applyTunnel` returns that
 * snapshot with flags for the bypass modes it switched off. `restore` later undoes only those
 * recorded changes. Every write goes through `set`, which throws on a failed exit, and both
 * `applyTunnel` and `restore` confirm their writes by calling `read` again.
 */
package com.brivofen.ui.platform.tunnel

import com.brivofen.ui.util.UiLog

/**
 * Reads and writes a service's proxy settings through `networksetup`.
 */
internal object MacOsProxyKeys {

    /**
     * Null when the service cannot be read.
     */
    fun read(service: String): MacServiceProxies? {
        // If either manual proxy can't be read, this returns null before the auto-proxy commands
        // run.
        val web = readEntry("-getwebproxy", service) ?: return null
        val secureWeb = readEntry("-getsecurewebproxy", service) ?: return null
        val autoProxy = MacOsNetworkSetup.networksetup("-getautoproxyurl", service)
        val discovery = MacOsNetworkSetup.networksetup("-getproxyautodiscovery", service)
        // A missing `Enabled` or `Auto Proxy Discovery` key gives false, because a null string
        // never equals the expected value.
        if (!autoProxy.ok || !discovery.ok) return null
        return MacServiceProxies(
            name = service,
            web = web,
            secureWeb = secureWeb,
            autoProxyEnabled = fields(autoProxy.stdout)["Enabled"].equals(YES, ignoreCase = true),
            autoDiscovery = fields(discovery.stdout)["Auto Proxy Discovery"].equals(ON, ignoreCase = true),
        )
    }

    /**
     * True if this service accepts a `-setproxyautodiscovery` write and
     * reports the written value back.
     */
    fun canWrite(service: String, state: MacServiceProxies): Boolean = runCatching {
        // This writes back the value already held in `state`, so with a fresh snapshot the probe
        // leaves the setting as it was. Any thrown exception counts as false.
        val set = MacOsNetworkSetup.networksetup("-setproxyautodiscovery", service, if (state.autoDiscovery) ON else OFF)
        set.ok && read(service)?.autoDiscovery == state.autoDiscovery
    }.getOrDefault(false)

    /**
     * True if any of the service's manual proxies reports an authenticated
     * proxy.
     */
    fun hasAuthenticatedProxy(service: String): Boolean =
        listOf("-getwebproxy", "-getsecurewebproxy").any { getter ->
            fields(MacOsNetworkSetup.networksetup(getter, service).stdout)["Authenticated Proxy Enabled"] == "1"
        }

    /**
     * Sets both manual proxies to [host]:[port], and turns off the
     * modes that would bypass them. The returned state records which of
     * those modes we turned off.
     */
    fun applyTunnel(snapshot: MacServiceProxies, host: String, port: Int): MacServiceProxies {
        val service = snapshot.name
        set("-setwebproxy", service, host, port.toString())
        set("-setsecurewebproxy", service, host, port.toString())
        // Only modes that were on get switched off, and the `Overridden` flags returned below
        // record this so that `restore` touches nothing else.
        if (snapshot.autoProxyEnabled) set("-setautoproxystate", service, OFF)
        if (snapshot.autoDiscovery) set("-setproxyautodiscovery", service, OFF)

        // A failed `set`, a failed read-back or a failed check throws out of `applyTunnel`, and
        // writes already made stay in place.
        val readBack = read(service)
            ?: error("could not read '$service' back")
        // One matching manual proxy is enough to pass.
        check(isOurs(readBack, host, port)) { "'$service' did not take the proxy" }
        return snapshot.copy(
            autoProxyOverridden = snapshot.autoProxyEnabled,
            autoDiscoveryOverridden = snapshot.autoDiscovery,
        )
    }

    /** Restores exactly what we changed. */
    fun restore(service: String, saved: MacServiceProxies): Boolean = runCatching {
        set("-setwebproxy", service, saved.web.server, saved.web.port.toString())
        set("-setwebproxystate", service, if (saved.web.enabled) ON else OFF)
        set("-setsecurewebproxy", service, saved.secureWeb.server, saved.secureWeb.port.toString())
        set("-setsecurewebproxystate", service, if (saved.secureWeb.enabled) ON else OFF)
        // Without the override flag, the user's own auto-proxy state is never written here.
        if (saved.autoProxyOverridden) {
            set("-setautoproxystate", service, if (saved.autoProxyEnabled) ON else OFF)
        }
        if (saved.autoDiscoveryOverridden) {
            set("-setproxyautodiscovery", service, if (saved.autoDiscovery) ON else OFF)
        }

        // Only the enabled flags are compared; a server or port that differs after the writes
        // still passes.
        val readBack = read(service) ?: error("could not read '$service' back")
        check(
            readBack.web.enabled == saved.web.enabled &&
                readBack.secureWeb.enabled == saved.secureWeb.enabled,
        ) { "'$service' did not take the previous settings back" }
        true
    }.getOrElse {
        // Any failure is logged and reported as false, and settings already written are not rolled
        // back.
        UiLog.w("MacOsSystemProxy: restore of '$service' failed: ${it.message}")
        false
    }

    fun isOurs(state: MacServiceProxies, host: String, port: Int): Boolean =
        (state.web.enabled && state.web.server == host && state.web.port == port) ||
            (state.secureWeb.enabled && state.secureWeb.server == host && state.secureWeb.port == port)

    /**
     * Clears a service's manual proxies without restoring the user's
     * values.
     */
    fun forceOff(service: String) {
        // The first failed `set` skips the remaining clears, and the failure is logged, not
        // rethrown.
        runCatching {
            set("-setwebproxy", service, "", "0")
            set("-setwebproxystate", service, OFF)
            set("-setsecurewebproxy", service, "", "0")
            set("-setsecurewebproxystate", service, OFF)
        }.onFailure {
            UiLog.w("MacOsSystemProxy: could not clear '$service': ${it.message}")
        }
    }

    /**
     * A missing `Server` becomes an empty string, and a missing or non-numeric `Port` becomes 0.
     */
    private fun readEntry(getter: String, service: String): MacProxyEntry? {
        val result = MacOsNetworkSetup.networksetup(getter, service)
        if (!result.ok) return null
        val fields = fields(result.stdout)
        return MacProxyEntry(
            enabled = fields["Enabled"].equals(YES, ignoreCase = true),
            server = fields["Server"].orEmpty(),
            port = fields["Port"]?.toIntOrNull() ?: 0,
        )
    }

    private fun set(vararg args: String) {
        val result = MacOsNetworkSetup.networksetup(*args)
        // The message names the subcommand and its exit code and adds at most 200 characters of
        // trimmed output.
        check(result.ok) {
            "${args.firstOrNull()} exited ${result.exitCode}: ${result.stdout.trim().take(MAX_ERROR_CHARS)}"
        }
    }

    /**
     * `networksetup` prints `Key: value` lines.
     */
    private fun fields(text: String): Map<String, String> =
        text.lineSequence()
            .mapNotNull { it.split(": ", limit = 2).takeIf { parts -> parts.size == 2 } }
            .associate { (key, value) -> key.trim() to value.trim() }

    private const val ON = "on"
    private const val OFF = "off"
    private const val YES = "Yes"
    private const val MAX_ERROR_CHARS = 200
}
