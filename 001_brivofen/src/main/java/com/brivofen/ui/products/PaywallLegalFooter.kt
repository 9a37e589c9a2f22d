/*
 * Shows a full-width button that opens a dialog of legal documents; picking the privacy policy or
 * the terms closes the dialog and opens that page in a web view. The page URL comes from the
 * current locale tag, a web base URL resolved at runtime and a fixed path segment. Two remembered
 * flags work together: visible shows or hides the dialog, and opening blocks a second launch and
 * disables the button until the current page request finishes.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.brivofen.ui.designsystem.VpnButtonHeight
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.legal.LegalLinks
import com.brivofen.ui.platform.currentLocaleTag
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_legal_info
import com.brivofen.ui.resources.error_action_dismiss
import com.brivofen.ui.resources.legal_privacy_policy
import com.brivofen.ui.resources.legal_terms_of_service

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

/**
 * [inApp] is true when the purchase channel allows no external payment.
 */
@Composable
fun PaywallLegalFooter(inApp: Boolean) {
    val graph = LocalUiGraph.current
    val scope = rememberCoroutineScope()
    // Only the button click sets this to true; both dialog callbacks set it back to false.
    var visible by remember { mutableStateOf(false) }
    // Stays true from the start of a launch until its finally block, so every request runs alone.
    var opening by remember { mutableStateOf(false) }
    // Disabled while opening, so the dialog cannot be reopened during a pending request.
    TextButton(
        onClick = { visible = true },
        modifier = Modifier.fillMaxWidth().heightIn(min = VpnButtonHeight.md),
        enabled = !opening,
    ) { }
    if (visible) {
        PaywallLegalDialog(
            onOpen = { path ->
                visible = false
                if (!opening) {
                    // Set before the coroutine starts, so a second tap in the same frame sees it
                    // and does nothing.
                    opening = true
                    scope.launch {
                        try {
                            // Read inside the coroutine, so the locale is the one current when the
                            // link is followed.
                            val locale = currentLocaleTag()
                            // Falls back to the configured web base URL when resolution fails.
                            val base = runCatching { graph.apiEndpointResolver.resolveWebPageBaseUrl() }
                                .getOrElse { error ->
                                    if (error is CancellationException) throw error
                                    // Any failure other than cancellation falls back here; a
                                    // CancellationException is rethrown because runCatching would
                                    // otherwise swallow it and stop the coroutine from cancelling.
                                    graph.appConfig.webBaseUrl
                                }
                            // For example, "privacy-policy" from the dialog is combined with the
                            // base and locale by LegalLinks.url.
                            graph.externalUrlOpener.openInWebView(LegalLinks.url(base, locale, path))
                        } finally {
                            // Runs on success, on an error from the opener and on cancellation, so
                            // the button is always enabled again.
                            opening = false
                        }
                    }
                }
            },
            onDismiss = { visible = false },
        )
    }
}

/**
 * Dialog of up to 360 dp wide whose column scrolls, so all buttons stay reachable on short
 * screens.
 */
@Composable
private fun PaywallLegalDialog(onOpen: (String) -> Unit, onDismiss: () -> Unit) {
    PromotionDialog(
        onDismiss = onDismiss,
        maxWidth = 360.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(VpnSpacing.xl),
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(Res.string.billing_legal_info),
                style = MaterialTheme.typography.headlineSmall,
                color = vpnColors().textPrimary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(bottom = VpnSpacing.xs),
            )
            // The literal path segments passed to onOpen choose which document LegalLinks.url
            // points to.
            LegalDocumentButton(stringResource(Res.string.legal_privacy_policy)) { onOpen("privacy-policy") }
            LegalDocumentButton(stringResource(Res.string.legal_terms_of_service)) { onOpen("terms-of-service") }
            // Closes the dialog without opening anything, the same as dismissing it from outside.
            LegalDocumentButton(stringResource(Res.string.error_action_dismiss), onClick = onDismiss)
        }
    }
}

/**
 * Full-width subdued button with a surface-variant background, used for each row in the dialog.
 */
@Composable
private fun LegalDocumentButton(label: String, onClick: () -> Unit) {
    VpnButton(
        text = label,
        onClick = onClick,
        style = VpnButtonStyle.Subdued,
        fullWidth = true,
        subduedContainerColor = vpnColors().surfaceVariant,
    )
}
