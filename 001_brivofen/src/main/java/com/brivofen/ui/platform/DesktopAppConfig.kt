package com.brivofen.ui.platform

import com.brivofen.data.network.proxy.ProxyFleetDefaults
import com.brivofen.ui.util.UiLog
import java.util.Properties

/**
 * The desktop application's runtime configuration, resolved per run from JVM system properties, an
 * optional classpath-bundled properties file, and environment variables.
 *
 * The environment lever is the `vaultvpn.env` system property / `VAULTVPN_ENV` environment variable
 * (`dev`, `local`, or anything else → production).
 */
internal class DesktopAppConfig : AppConfig {

    /** The bundled build properties file, when present. */
    private val buildProperties: Properties = loadBuildProperties()

    /** Resolved environment: `"dev"` and `"local"` select their backends; anything else is production. */
    val environment: String = setting(ENV_SYSTEM_PROPERTY, ENV_VARIABLE).lowercase()
        .ifBlank { DEFAULT_ENVIRONMENT }

    /**
     * Properties initialize in declaration order, so buildProperties and environment must stay
     * above these blocks. The environment is trimmed and lowercased, so " DEV " selects dev, while
     * any unmatched value, a typo included, silently selects production.
     */
    override val apiBaseUrl: String = when (environment) {
        ENV_DEV -> "https://dev.service.example/"
        ENV_LOCAL -> "http://127.0.0.1:8080/"
        else -> "https://service.example/"
    }

    /**
     * Only the local environment gives the web origin a different port from the API.
     * updateManifestOriginUrl is built from this value with its trailing slash trimmed, so the
     * path joins without a "//".
     */
    override val webBaseUrl: String = when (environment) {
        ENV_DEV -> "https://dev.service.example/"
        ENV_LOCAL -> "http://127.0.0.1:3000/"
        else -> "https://service.example/"
    }

    /** Primary proxy-directory sources, CSV ("" in the local environment unless set). */
    val proxyDirectoryPrimaryCsv: String = setting(PROXY_PRIMARY_SYSTEM_PROPERTY, PROXY_PRIMARY_VARIABLE)
        .ifBlank { if (environment == ENV_LOCAL) "" else ProxyFleetDefaults.directoryPrimaryCsv(environment == ENV_DEV) }

    /** Fallback proxy-directory sources, CSV. */
    val proxyDirectoryFallbackCsv: String = setting(PROXY_FALLBACK_SYSTEM_PROPERTY, PROXY_FALLBACK_VARIABLE)

    /** Bootstrap forwarder endpoints, CSV ("" in the local environment unless set). */
    val proxyBootstrapForwardersCsv: String = setting(PROXY_BOOTSTRAP_SYSTEM_PROPERTY, PROXY_BOOTSTRAP_VARIABLE)
        .ifBlank { if (environment == ENV_LOCAL) "" else ProxyFleetDefaults.bootstrapForwardersCsv(environment == ENV_DEV) }

    /** Base64 public key for the desktop update manifest. */
    val updatePublicKeyBase64: String = setting(UPDATE_PUBLIC_KEY_SYSTEM_PROPERTY, UPDATE_PUBLIC_KEY_VARIABLE)

    /** Base64 update self-test value. */
    val updateSelfTestBase64: String = setting(UPDATE_SELF_TEST_SYSTEM_PROPERTY, UPDATE_SELF_TEST_VARIABLE)

    /** URL of the desktop update manifest, derived from the web origin. */
    val updateManifestOriginUrl: String = webBaseUrl.trimEnd('/') + UPDATE_ORIGIN_PATH

    /**
     * A blank or missing setting falls back to the jar manifest's implementation version and then
     * to FALLBACK_VERSION_NAME. A blank manifest value counts as missing.
     */
    override val versionName: String =
        setting(VERSION_SYSTEM_PROPERTY, VERSION_VARIABLE).ifBlank {
            DesktopAppConfig::class.java.`package`?.implementationVersion?.takeIf { it.isNotBlank() }
                ?: FALLBACK_VERSION_NAME
        }

    /** Trimmed lookup: `-D` system property first, then the bundled build file, then environment. */
    private fun setting(systemProperty: String, environmentVariable: String): String =
        (System.getProperty(systemProperty) ?: buildProperties.getProperty(systemProperty)
            ?: System.getenv(environmentVariable))?.trim().orEmpty()

    /** Loads the bundled build properties, or empty ones when the file is absent or unreadable. */
    private fun loadBuildProperties(): Properties {
        val properties = Properties()
        // When the resource is missing, empty properties are returned, so setting() falls through
        // to environment variables.
        val stream = DesktopAppConfig::class.java.getResourceAsStream(BUILD_PROPERTIES_RESOURCE)
            ?: return properties
        // use closes the stream even when load throws. The failure is only logged, and keys read
        // before it may remain.
        stream.use { input ->
            runCatching { properties.load(input) }.onFailure { error ->
                UiLog.w(
                    "DesktopAppConfig: /vaultvpn-build.properties present but unreadable (" +
                        error.message + "); using compiled-in defaults"
                )
            }
        }
        return properties
    }

    private companion object {
        /** Classpath resource holding bundled build settings. */
        const val BUILD_PROPERTIES_RESOURCE = "/vaultvpn-build.properties"

        /** The `vaultvpn.env` literal selecting the dev backend. */
        const val ENV_DEV = "dev"

        /** The `vaultvpn.env` literal selecting a local backend on 127.0.0.1. */
        const val ENV_LOCAL = "local"

        /** The environment used when none is set. */
        const val DEFAULT_ENVIRONMENT = "prod"

        /** The version reported when neither a setting nor an implementation version provides one. */
        const val FALLBACK_VERSION_NAME = "1.0"

        /**
         * These keys are looked up both as -D system properties and in the bundled build file.
         */
        const val ENV_SYSTEM_PROPERTY = "vaultvpn.env"
        const val PROXY_PRIMARY_SYSTEM_PROPERTY = "vaultvpn.proxy.directoryPrimary"
        const val PROXY_FALLBACK_SYSTEM_PROPERTY = "vaultvpn.proxy.directoryFallback"
        const val PROXY_BOOTSTRAP_SYSTEM_PROPERTY = "vaultvpn.proxy.bootstrapForwarders"
        const val VERSION_SYSTEM_PROPERTY = "vaultvpn.versionName"
        const val UPDATE_PUBLIC_KEY_SYSTEM_PROPERTY = "vaultvpn.update.publicKey"
        const val UPDATE_SELF_TEST_SYSTEM_PROPERTY = "vaultvpn.update.selfTest"

        /** Path of the update manifest under the web origin. */
        const val UPDATE_ORIGIN_PATH = "/downloads/desktop-update.json"

        /**
         * Environment variables are read last, only when neither of the other sources has the key.
         */
        const val ENV_VARIABLE = "VAULTVPN_ENV"
        const val PROXY_PRIMARY_VARIABLE = "PROXY_DIRECTORY_PRIMARY"
        const val PROXY_FALLBACK_VARIABLE = "PROXY_DIRECTORY_FALLBACK"
        const val PROXY_BOOTSTRAP_VARIABLE = "PROXY_BOOTSTRAP_FORWARDERS"
        const val VERSION_VARIABLE = "VAULTVPN_VERSION_NAME"
        const val UPDATE_PUBLIC_KEY_VARIABLE = "UPDATE_PUBLIC_KEY"
        const val UPDATE_SELF_TEST_VARIABLE = "UPDATE_SELF_TEST"
    }
}
