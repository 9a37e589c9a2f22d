/*
 * Builds the pieces of a TV legal overlay: a state that resolves locale-specific privacy policy
 * and terms-of-service URLs, and a close button that takes focus when shown. The URLs are built
 * once, from the locale tag and a base URL that comes from the endpoint resolver or the app
 * config.
 */
package com.brivofen.ui.auth

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.legal.LegalLinks
import com.brivofen.ui.platform.currentLocaleTag
import java.util.concurrent.CancellationException
import org.jetbrains.compose.resources.stringResource
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.close

@Composable
internal fun rememberLegalDocumentUrls(): androidx.compose.runtime.State<LegalDocumentUrls?> {
    val graph = LocalUiGraph.current
    // The state stays null until the coroutine finishes, so callers must handle null. With no
    // keys, it is computed once each time this enters composition.
    return produceState<LegalDocumentUrls?>(initialValue = null) {
        val locale = currentLocaleTag()
        // Fall back to the configured web base URL when the endpoint cannot be resolved.
        val base = runCatching {
            graph.apiEndpointResolver.resolveWebPageBaseUrl()
        }.getOrElse { ce ->
            if (ce is CancellationException) throw ce
            graph.appConfig.webBaseUrl
        }
        value = LegalDocumentUrls(
            privacyPolicy = LegalLinks.url(base, locale, "privacy-policy"),
            termsOfService = LegalLinks.url(base, locale, "terms-of-service"),
        )
    }
}

@Composable
internal fun LegalCloseButton(onClose: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    // Retry focusing for up to 10 frames until the requester is attached.
    LaunchedEffect(Unit) {
        repeat(CLOSE_FOCUS_ATTEMPTS) {
            // requestFocus throws while the requester is not yet attached, so a failure here means
            // "not ready yet".
            val ok = runCatching { focusRequester.requestFocus() }.isSuccess
            if (ok) return@LaunchedEffect
            // Waits one frame so layout can attach the modifier. If every attempt fails, the
            // button simply stays unfocused.
            androidx.compose.runtime.withFrameNanos { }
        }
    }
    TextButton(
        onClick = onClose,
        modifier = Modifier
            .focusRequester(focusRequester)
            .tvFocusRing(),
        colors = ButtonDefaults.textButtonColors(contentColor = vpnColors().textSecondary),
    ) {
        Text(stringResource(Res.string.close))
    }
}
