package com.brivofen.data.install

/**
 * What an install code looks like. Typed codes are [NUMERIC_LENGTH] digits (spaces and dashes
 * between them are tolerated); a QR or a pairing link carries a longer token of URL-safe
 * characters instead. A pairing link is `https://<website>/pair#<code>`, or with a locale
 * segment, `https://<website>/<locale>/pair#<code>`.
 */
object InstallCodeRules {

    const val NUMERIC_LENGTH = 6
    private val TOKEN = Regex("[A-Za-z0-9_-]{16,128}")
    private val PAIR_PATH = Regex("(/[a-z]{2})?/pair/?")
    private const val WEBSITE_HOST = "service.example"

    /** The six digits of a typed code, or null when [raw] is not one. */
    fun normalizeNumeric(raw: String): String? =
        raw.filterNot { it.isWhitespace() || it == '-' }.takeIf { it.length == NUMERIC_LENGTH && it.all { c -> c in '0'..'9' } }

    /** The code [raw] holds (typed or scanned), or null when it is neither. */
    fun validate(raw: String): String? {
        val trimmed = raw.trim()
        return normalizeNumeric(trimmed) ?: trimmed.takeIf { TOKEN.matches(it) }
    }

    /** True for the website's pairing page (the code is in the link's fragment). */
    fun isPairingLink(scheme: String?, host: String?, path: String?): Boolean =
        scheme.equals("https", ignoreCase = true) &&
            host != null && (host.equals(WEBSITE_HOST, ignoreCase = true) || host.endsWith(".$WEBSITE_HOST", ignoreCase = true)) &&
            path != null && PAIR_PATH.matches(path)
}
