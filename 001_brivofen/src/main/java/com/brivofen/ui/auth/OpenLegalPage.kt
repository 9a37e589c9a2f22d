/*
 * Opens a legal page in a web view, with a URL built from the web base URL, the current locale tag
 * and the given path, then clears the caller's opening flag.
 */
package com.brivofen.ui.auth

import androidx.compose.runtime.MutableState
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.legal.LegalLinks
import com.brivofen.ui.platform.currentLocaleTag
import kotlinx.coroutines.CancellationException

internal suspend fun openLegalPage(
    graph: UiGraph,
    path: String,
    opening: MutableState<Boolean>,
) {
    try {
        val languageTag = currentLocaleTag()
        // Fall back to the configured base URL when the resolver fails, but never swallow cancellation.
        val webBaseUrl = try {
            graph.apiEndpointResolver.resolveWebPageBaseUrl()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            graph.appConfig.webBaseUrl
        }
        graph.externalUrlOpener.openInWebView(
            LegalLinks.url(webBaseUrl, languageTag, path),
        )
    } finally {
        // This runs after success, failure or cancellation, so the opening flag never stays true
        // once the call ends.
        opening.value = false
    }
}
