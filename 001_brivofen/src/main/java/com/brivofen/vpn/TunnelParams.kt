/*
 * The dial parameters of each kind of connection, as the tunnel builder takes them: from a
 * backend config (ConnectionConfig) or from a share link stored in the working set.
 */
package com.brivofen.vpn

import com.brivofen.data.server.ConnectionConfig
import com.brivofen.data.server.DnsOptions
import java.net.URI
import java.net.URLDecoder

/** A VLESS connection (Xray). [network] is the transport: `tcp`, `ws`, `grpc` or `xhttp`. */
data class XrayParams(
    val address: String,
    val port: Int,
    val uuid: String,
    val flow: String? = null,
    /** `reality`, `tls` or `none`. */
    val security: String = "none",
    val sni: String? = null,
    val publicKey: String? = null,
    val shortId: String? = null,
    val fingerprint: String? = null,
    val network: String = "tcp",
    val path: String? = null,
    val dnsOptions: DnsOptions? = null,
) {
    companion object {
        /** Reads a `vless://uuid@host:port?type=…&security=…#name` link; `null` when it isn't one. */
        fun fromShareLink(link: String): XrayParams? {
            val uri = shareUri(link, "vless") ?: return null
            val q = query(uri)
            return XrayParams(
                address = uri.host ?: return null,
                port = uri.port.takeIf { it > 0 } ?: return null,
                uuid = uri.rawUserInfo?.let(::decode)?.takeIf { it.isNotBlank() } ?: return null,
                flow = q["flow"],
                security = q["security"] ?: "none",
                sni = q["sni"],
                publicKey = q["pbk"],
                shortId = q["sid"],
                fingerprint = q["fp"],
                network = q["type"] ?: "tcp",
                path = q["path"] ?: q["serviceName"],
            )
        }
    }
}

/** A Hysteria2 connection. [pinSha256] pins the server certificate. */
data class Hysteria2Params(
    val address: String,
    val port: Int,
    val auth: String,
    val sni: String? = null,
    val insecure: Boolean = false,
    val pinSha256: String? = null,
    val dnsOptions: DnsOptions? = null,
) {
    companion object {
        /** Reads a `hysteria2://auth@host:port/?sni=…&insecure=1&pinSHA256=…` link. */
        fun fromShareLink(link: String): Hysteria2Params? {
            val uri = shareUri(link, "hysteria2", "hy2") ?: return null
            val q = query(uri)
            return Hysteria2Params(
                address = uri.host ?: return null,
                port = uri.port.takeIf { it > 0 } ?: return null,
                auth = uri.rawUserInfo?.let(::decode)?.takeIf { it.isNotBlank() } ?: return null,
                sni = q["sni"],
                insecure = q["insecure"] == "1",
                pinSha256 = q["pinSHA256"],
            )
        }
    }
}

/**
 * The core can't skip certificate checks: an insecure link without a pinned certificate is dialled
 * with the certificate checked, and [warn] is told so.
 */
fun Hysteria2Params.warnIfInsecureTlsUnsupported(warn: (String) -> Unit) {
    if (insecure && pinSha256 == null) {
        warn("hysteria2: $address asks to skip the certificate check, which the core does not do; the certificate is checked")
    }
}

/** An xdrive connection: VLESS over XHTTP through a fronting host. */
data class XdriveParams(
    val address: String,
    val port: Int,
    val uuid: String,
    val sni: String?,
    val path: String?,
    val fingerprint: String?,
    val dns: DnsOptions? = null,
)

/** A MASQUE connection (HTTP/3 proxying). */
data class MasqueParams(
    val address: String,
    val port: Int,
    val sni: String?,
    val password: String?,
    val dns: DnsOptions? = null,
)

/** The xdrive parameters of this config; `null` when it lacks the dial address or the user id. */
fun ConnectionConfig.toXdriveParams(dns: DnsOptions?): XdriveParams? {
    val host = effectiveHost ?: return null
    return XdriveParams(host, port, uuid ?: return null, sni, path, fingerprint, dns ?: dnsOptions)
}

/** The MASQUE parameters of this config; `null` when it lacks the dial address. */
fun ConnectionConfig.toMasqueParams(dns: DnsOptions?): MasqueParams? {
    val host = effectiveHost ?: return null
    return MasqueParams(host, port, sni, password, dns ?: dnsOptions)
}

private fun shareUri(link: String, vararg schemes: String): URI? {
    val uri = runCatching { URI(link.trim()) }.getOrNull() ?: return null
    return uri.takeIf { uri.scheme?.lowercase() in schemes }
}

private fun query(uri: URI): Map<String, String> =
    uri.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
        val (k, v) = it.split('=', limit = 2)
        decode(k) to decode(v)
    }

private fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)
