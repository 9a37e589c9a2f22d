package com.brivofen.ui.platform.tunnel

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * Routes outbound connections through the local tunnel HTTP proxy while the tunnel is active,
 * and direct otherwise.
 */
object TunnelProxySelector : ProxySelector() {

  private val tunnelProxy = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress(DesktopTunnel.LOOPBACK, DesktopTunnel.HTTP_INBOUND_PORT)))
  private val direct = listOf(Proxy.NO_PROXY)

  /**
   * The flag is read on every call, so routing switches as soon as the tunnel starts or stops,
   * without re-registering the selector.
   */
  override fun select(uri: URI?): List<Proxy> = if (DesktopTunnel.active) tunnelProxy else direct

  override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
    // Nothing to track here: the next select() re-evaluates.
  }
}
