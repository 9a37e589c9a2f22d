/*
 * The S3 bridge: an alternative transport that carries API requests through an outside object
 * store bridge when the API can't be reached directly. No bridge exists for any base URL this
 * build knows, so [S3BridgeDefaults.forApiBaseUrl] gives null, [S3BridgeTransport.create] gives
 * null, and the bridge is never in use: the API clients accept it as an absent, optional part.
 */
package com.brivofen.data.network.s3bridge

import com.brivofen.data.storage.PreferencesStore
import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Where a bridge for one API base lives. */
class S3BridgeConfig(val bucketUrl: String)

object S3BridgeDefaults {
    /** The bridge serving [apiBaseUrl]; null: none is known for any base. */
    fun forApiBaseUrl(apiBaseUrl: String): S3BridgeConfig? = null
}

/** Seals and opens the bridge's request and response envelopes. */
interface S3BridgeCrypto

/** The JVM's envelope crypto; nothing to seal while no bridge exists. */
class JvmS3BridgeCrypto : S3BridgeCrypto

class S3BridgeTransport private constructor() {
    private val _inUse = MutableStateFlow(false)

    /** Whether API traffic currently goes through the bridge. */
    val inUse: StateFlow<Boolean> = _inUse.asStateFlow()

    companion object {
        /** The bridge for [config], or null without a config or crypto (always, in this build). */
        fun create(
            config: S3BridgeConfig?,
            crypto: S3BridgeCrypto?,
            rawHttpClient: HttpClient,
            preferencesStore: PreferencesStore,
        ): S3BridgeTransport? = null
    }
}
