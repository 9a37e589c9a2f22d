/*
 * Serializable record of one proxy host and port plus per-service proxy lists, with schema
 * defaulting to 1.
 */
package com.brivofen.ui.platform.tunnel

import kotlinx.serialization.Serializable

@Serializable
data class MacProxyBackup(
    val schema: Int = 1,
    val host: String,
    val port: Int,
    val services: List<MacServiceProxies>,
)
