package com.brivofen.ui.platform.tunnel

import kotlinx.serialization.Serializable

/**
 * One network service's steered proxy channels.
 */
@Serializable
data class MacServiceProxies(
    val name: String,
    val serviceId: String? = null,
    val web: MacProxyEntry,
    val secureWeb: MacProxyEntry,
    val autoProxyEnabled: Boolean,
    val autoDiscovery: Boolean,
    val autoProxyOverridden: Boolean = false,
    val autoDiscoveryOverridden: Boolean = false,
)
