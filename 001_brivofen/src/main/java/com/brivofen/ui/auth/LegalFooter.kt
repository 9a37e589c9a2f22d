/*
 * Draws a centered row of two text-button links, one for the privacy policy and one for the terms
 * of service, with a separator between them. Each tap passes a fixed path string to a single
 * remembered callback. That callback forwards the coroutine scope, the shared opening flag and the
 * UI graph to legalFooterOpenLegal, so both links take the same route.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.legal_privacy_policy
import com.brivofen.ui.resources.legal_terms_of_service
import org.jetbrains.compose.resources.stringResource

/**
 * Privacy Policy / Terms of Service links.
 */
@Composable
internal fun LegalFooter() {
    val graph = LocalUiGraph.current
    // Any coroutine started in this scope is cancelled when the footer leaves the composition.
    val scope = rememberCoroutineScope()
    // One flag is shared by both links.
    val opening = remember { mutableStateOf(false) }
    // The lambda is remembered against scope and graph, so both buttons keep the same callback
    // across recompositions. The opening state needs no key because its holder is itself
    // remembered.
    val openLegal: (String) -> Unit = remember(scope, graph) {
        { path -> legalFooterOpenLegal(scope, opening, graph, path) }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With fill = false, each link may grow up to an equal share of the leftover width but
        // keeps its own size when its label is shorter.
        LegalLinkButton(
            label = stringResource(Res.string.legal_privacy_policy),
            onClick = { openLegal("privacy-policy") },
            modifier = Modifier.weight(1f, fill = false),
        )
        // The empty clearAndSetSemantics block removes the separator from the accessibility tree,
        // so screen readers announce only the two links.
        Text(
            text = LEGAL_SEPARATOR,
            style = MaterialTheme.typography.bodySmall,
            color = AuthDotInactive,
            modifier = Modifier.clearAndSetSemantics { },
        )
        LegalLinkButton(
            label = stringResource(Res.string.legal_terms_of_service),
            onClick = { openLegal("terms-of-service") },
            modifier = Modifier.weight(1f, fill = false),
        )
    }
}

@Composable
private fun LegalLinkButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The padding passed here replaces TextButton's default content padding, which keeps the two
    // links close to the separator.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        colors = androidx.compose.material3.ButtonDefaults.textButtonColors(
            contentColor = AuthMessage,
        ),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(
            horizontal = VpnSpacing.sm,
            vertical = VpnSpacing.xs,
        ),
    ) {
        Text(text = label)
    }
}
