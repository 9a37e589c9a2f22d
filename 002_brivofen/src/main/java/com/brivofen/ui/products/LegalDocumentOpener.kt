package com.brivofen.ui.products

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.legal.LegalLinks
import com.brivofen.ui.platform.currentLocaleTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Открывает юридический документ во встроенном WebView.
 *
 * Шаги:
 *   1. [com.brivofen.data.network.proxy.ApiEndpointResolver.resolveWebPageBaseUrl] —
 *      при падении резолва откат на webBaseUrl из конфигурации приложения;
 *   2. [com.brivofen.ui.legal.LegalLinks.url];
 *   3. [com.brivofen.ui.platform.ExternalUrlOpener.openInWebView].
 *
 * [guarded]=true запрещает в WebView переход на адреса, которые не являются
 * юридическими документами ([LegalLinks.isLegalDocument]).
 *
 * Повторный вызов [open], пока документ открывается, игнорируется.
 */
@Stable
class LegalDocumentOpener(
    private val graph: UiGraph,
    private val scope: CoroutineScope,
    private val guarded: Boolean,
) {
    var opening by mutableStateOf(false)
        private set

    fun open(path: String) {
        if (opening) return
        // Set before launching, so a second tap before the coroutine starts is already ignored.
        opening = true
        scope.launch {
            try {
                val lang = currentLocaleTag()
                // runCatching also catches cancellation; rethrowing it stops a cancelled scope
                // from falling back to the config URL and opening the page anyway.
                val base = runCatching { graph.apiEndpointResolver.resolveWebPageBaseUrl() }
                    .getOrElse { if (it is CancellationException) throw it else graph.appConfig.webBaseUrl }
                graph.externalUrlOpener.openInWebView(
                    url = LegalLinks.url(base, lang, path),
                    onNavigate = if (guarded) { url -> !LegalLinks.isLegalDocument(url) } else null,
                )
            } finally {
                // Reset even on failure, otherwise every later open() would be ignored.
                opening = false
            }
        }
    }
}
