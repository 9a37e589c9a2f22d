package com.brivofen.ui.platform

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

private const val LOOPBACK_HOST = "127.0.0.1"

private const val LOOPBACK_CALLBACK_PATH = "/callback"
/**
 * Port 0 lets the OS choose a free port.
 */
private const val LOOPBACK_EPHEMERAL_PORT = 0
private const val LOOPBACK_BACKLOG = 0
private const val HTTP_OK = 200
private const val LOOPBACK_STOP_DELAY_SECONDS = 0
/**
 * 10 × 60 × 1000 = 600,000 ms, i.e. ten minutes.
 */
private const val LOOPBACK_TIMEOUT_MS = 10 * 60 * 1000L
private const val LOOPBACK_THREAD_NAME = "vaultvpn-auth-loopback"

/**
 * Static page shown in the browser once the sign-in redirect has reached the loopback callback.
 */
private const val LOOPBACK_RESPONSE_HTML =
    "<!doctype html><html><head><meta charset=\"utf-8\"><title>VaultVPN</title></head>" +
        "<body style=\"font-family:-apple-system,system-ui,sans-serif;text-align:center;padding:48px\">" +
        "<h2>Sign-in received</h2><p>You can close this window and return to VaultVPN.</p>" +
        "</body></html>"

/**
 * Splits a raw query string into decoded key/value pairs. A pair without `=` maps its key to null.
 */
internal fun queryParameters(rawQuery: String?): Map<String, String?> {
    // Null and empty queries both give an empty map.
    if (rawQuery.isNullOrEmpty()) return emptyMap()
    return rawQuery.split('&')
        .filter { it.isNotEmpty() }
        .associate { pair ->
            val separator = pair.indexOf('=')
            if (separator < 0) {
                pair.decodeComponent() to null
            } else {
                // Only the first '=' splits, so "k=a=b" gives k → "a=b".
                pair.substring(0, separator).decodeComponent() to pair.substring(separator + 1).decodeComponent()
            }
        }
}

/**
 * Decodes as UTF-8, falling back to the raw text when it cannot be decoded.
 */
private fun String.decodeComponent(): String = try {
    // This also turns '+' into a space; malformed escapes such as "%zz" throw and fall back below.
    URLDecoder.decode(this, StandardCharsets.UTF_8)
} catch (cause: Throwable) {
    this
}
