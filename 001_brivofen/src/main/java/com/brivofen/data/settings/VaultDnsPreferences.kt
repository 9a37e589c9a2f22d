package com.brivofen.data.settings

import com.brivofen.data.server.DnsOptions
import com.brivofen.data.storage.PreferencesStore

import java.net.URI
import java.util.Locale

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The user's own DNS server: used for the tunnel while [enabled]. [address] is kept even while off,
 * so switching back on restores it.
 */
data class CustomDnsSettings(
    val enabled: Boolean = false,
    val address: String = "",
) {
    /**
     * The tunnel's DNS: this custom address while enabled and valid; otherwise [original] (the
     * server's or the service's DNS) while Vault DNS is [vaultEnabled], else none (the system's).
     */
    fun resolve(original: DnsOptions?, vaultEnabled: Boolean): DnsOptions? {
        val custom = CustomDnsAddress.normalize(address)
        return when {
            enabled && custom != null -> DnsOptions(listOf(custom))
            vaultEnabled -> original
            else -> null
        }
    }
}

/** The custom DNS address forms: an IPv4 or IPv6 address, or a DNS-over-HTTPS `https://` URL. */
object CustomDnsAddress {

    /**
     * The address in its stored form (trimmed; IPv6 without brackets and lower-case; the scheme and
     * host of a URL lower-case), or null when [text] is none of the accepted forms.
     */
    fun normalize(text: String): String? {
        val value = text.trim()
        if (value.isEmpty()) return null
        if (SiteTargetSyntax.isIpv4(value)) return value
        val bare = value.removeSurrounding("[", "]")
        if (SiteTargetSyntax.isIpv6(bare)) return bare.lowercase(Locale.ROOT)
        if (!value.startsWith("https://", ignoreCase = true)) return null
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return null
        val port = if (uri.port == -1) "" else ":${uri.port}"
        return "https://$host$port${uri.rawPath.orEmpty()}"
    }
}

/**
 * The DNS choice for the tunnel: the service's own (Vault) DNS, on by default, and the
 * [CustomDnsSettings], which take precedence while enabled.
 */
class VaultDnsPreferences(private val store: PreferencesStore) {

    val enabledFlow: Flow<Boolean> = store.booleanFlow(KEY_VAULT_ENABLED, true)

    val customDnsFlow: Flow<CustomDnsSettings> = combine(
        store.booleanFlow(KEY_CUSTOM_ENABLED, false),
        store.stringFlow(KEY_CUSTOM_ADDRESS),
    ) { enabled, address -> CustomDnsSettings(enabled, address.orEmpty()) }

    suspend fun setEnabled(enabled: Boolean) = store.putBoolean(KEY_VAULT_ENABLED, enabled)

    suspend fun setCustomDns(settings: CustomDnsSettings) {
        // The address goes first, so turning custom DNS on never shows the old address as enabled.
        store.putString(KEY_CUSTOM_ADDRESS, settings.address)
        store.putBoolean(KEY_CUSTOM_ENABLED, settings.enabled)
    }

    private companion object {
        const val KEY_VAULT_ENABLED = "vault_dns_enabled"
        const val KEY_CUSTOM_ENABLED = "custom_dns_enabled"
        const val KEY_CUSTOM_ADDRESS = "custom_dns_address"
    }
}
