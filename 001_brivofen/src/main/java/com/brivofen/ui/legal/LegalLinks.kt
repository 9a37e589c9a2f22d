package com.brivofen.ui.legal

/**
 * Builds the public web-docs URL for a legal page (privacy / terms).
 */
object LegalLinks {
    /** Route segment appended under the locale dir. */
    const val PRIVACY_POLICY_PATH = "privacy-policy"
    /**
     * Appended to the URL as is, so it must not start with a slash; only a trailing slash on the
     * base URL is trimmed.
     */
    const val TERMS_OF_SERVICE_PATH = "terms-of-service"

    /** Russian locales map to "ru", everything else to "en". */
    fun localeSegment(localeTag: String): String = if (localeTag.startsWith("ru")) "ru" else "en"

    /**
     * Builds `<webBaseUrl>/<locale>/<path>`, e.g.
     * `https://docs.example/ru/privacy-policy`.
     */
    fun url(
        webBaseUrl: String,
        localeTag: String,
        path: String,
    ): String = "${webBaseUrl.trimEnd('/')}/${localeSegment(localeTag)}/$path"

    /** True when [url] (query and fragment ignored) points at the privacy policy or the terms. */
    fun isLegalDocument(url: String): Boolean {
        val path = url.substringBefore('#').substringBefore('?').trimEnd('/')
        return path.endsWith("/$PRIVACY_POLICY_PATH") || path.endsWith("/$TERMS_OF_SERVICE_PATH")
    }
}
