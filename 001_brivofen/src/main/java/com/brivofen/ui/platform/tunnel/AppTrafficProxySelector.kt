package com.brivofen.ui.platform.tunnel

import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * The [ProxySelector] for the app's own traffic.
 *
 * While [DesktopTunnel]'s system proxy is installed, every request goes direct. Otherwise the platform
 * selector's answer is used, falling back to direct when it throws or returns nothing.
 * [connectFailed] is forwarded to the platform selector only while the system proxy is not installed.
 */
internal object AppTrafficProxySelector : ProxySelector() {

    /** The platform's selector, read once on first use. */
    private val platform: ProxySelector? by lazy { getDefault() }

    override fun select(uri: URI?): List<Proxy> {
        // Read the flag on every call, never a captured value.
        if (DesktopTunnel.systemProxyInstalled) return DIRECT

        // A platform selector that throws is treated as giving no answer, so the request falls
        // back to direct.
        val platformChoice = runCatching { platform?.select(uri) }.getOrNull()
        // An empty answer leaves no proxy to try, so it is replaced by direct as well.
        return platformChoice?.takeIf { it.isNotEmpty() } ?: DIRECT
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        // Forwarded to the platform only while the OS proxy is not installed.
        if (!DesktopTunnel.systemProxyInstalled) {
            // A throw from the platform selector is swallowed, because this call only reports a
            // failure.
            runCatching { platform?.connectFailed(uri, sa, ioe) }
        }
    }

    private val DIRECT = listOf(Proxy.NO_PROXY)
}
