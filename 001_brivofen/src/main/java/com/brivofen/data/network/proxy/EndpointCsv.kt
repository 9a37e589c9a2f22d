package com.brivofen.data.network.proxy

/**
 * The endpoint lists the app is configured with and the proxy directory serves: http(s) base URLs
 * separated by commas or line breaks.
 */
object EndpointCsv {
    /**
     * The list's URLs in order, trimmed and without a trailing `/`, each once. Blank entries and
     * entries that are not http(s) URLs are dropped.
     */
    fun parse(csv: String): List<String> = csv.split(',', '\n', '\r')
        .map { it.trim().trimEnd('/') }
        .filter { it.startsWith("https://") || it.startsWith("http://") }
        .distinct()
}
