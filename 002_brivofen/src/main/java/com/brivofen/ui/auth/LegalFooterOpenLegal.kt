/*
 * Opens a legal page in a web view from a resolved or configured base URL, the current locale tag
 * and a path, then clears the caller's opening flag.
 */
package com.brivofen.ui.auth

import androidx.compose.runtime.MutableState
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.legal.LegalLinks
import com.brivofen.ui.platform.currentLocaleTag
import java.util.concurrent.CancellationException

private suspend fun openLegal(
    graph: UiGraph,
    path: String,
    purchaseChannel: PurchaseChannel,
    opening: MutableState<Boolean>,
) {
    try {
        val locale = currentLocaleTag()

        // Fall back to the configured web base URL when the endpoint cannot be resolved.
        val base = runCatching { graph.apiEndpointResolver.resolveWebPageBaseUrl() }
            .getOrElse { error ->
                if (error is CancellationException) throw error
                // Cancellation is rethrown so the coroutine still stops; any other resolver
                // failure uses the configured URL.
                graph.appConfig.webBaseUrl
            }
        graph.externalUrlOpener.openInWebView(
            url = LegalLinks.url(base, locale, path),
            onNavigate = if (purchaseChannel.allowsExternalPayment) {
                // No navigation callback when external payment is allowed; otherwise the callback
                // returns false for legal-document URLs.
                null
            } else {
                { url -> !LegalLinks.isLegalDocument(url) }
            },
        )
    } finally {
        // Runs even on failure or cancellation.
        opening.value = false
    }
}
