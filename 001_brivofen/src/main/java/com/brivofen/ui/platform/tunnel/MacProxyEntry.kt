/*
 * Serializable single proxy setting that holds an enabled flag, a server and a port.
 */
package com.brivofen.ui.platform.tunnel

import kotlinx.serialization.Serializable

@Serializable
data class MacProxyEntry(val enabled: Boolean, val server: String, val port: Int)
