package com.brivofen.data.settings

import java.net.InetAddress

/** What the site-bypass lists accept, checked on every write. */
object SiteTargetSyntax {

    private const val IPV4_BITS = 32
    private const val IPV6_BITS = 128
    private const val MAX_OCTET = 255

    /** Lower-case ASCII host name of two or more labels (letters, digits, inner hyphens), at most 253 characters. */
    private val DOMAIN = Regex("^(?=.{1,253}$)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$")

    /** A domain whose sites, subdomains included, the list covers: `example.com`. */
    fun isValidDomainSuffix(value: String): Boolean = DOMAIN.matches(value)

    /** An IPv4 or IPv6 address, optionally with a CIDR prefix in range: `10.0.0.0/8`, `2001:db8::/32`. */
    fun isValidIpTarget(value: String): Boolean {
        val address = value.substringBefore('/')
        val prefix = if ('/' in value) value.substringAfter('/').toIntOrNull() ?: return false else null
        return when {
            isIpv4(address) -> prefix == null || prefix in 0..IPV4_BITS
            isIpv6(address) -> prefix == null || prefix in 0..IPV6_BITS
            else -> false
        }
    }

    /** Four dotted decimal octets, each 0–255. */
    internal fun isIpv4(value: String): Boolean {
        val parts = value.split('.')
        return parts.size == 4 && parts.all { part ->
            part.length in 1..3 && part.all(Char::isDigit) && part.toInt() <= MAX_OCTET
        }
    }

    /** An IPv6 literal without brackets. Only hex digits, colons and dots get this far, so nothing is looked up. */
    internal fun isIpv6(value: String): Boolean =
        ':' in value &&
            value.all { it == ':' || it == '.' || it.isDigit() || it.lowercaseChar() in 'a'..'f' } &&
            runCatching { InetAddress.getByName(value) }.isSuccess
}
