/*
 * Shows a full-screen legal documents panel for TV, centred in a single column over the theme
 * background. The document URLs come from rememberLegalDocumentUrls as observed state, so the
 * panel recomposes when they change. Until a value is present, urls is null and both QR tiles
 * receive a null url. Closing is left to the caller through onClose.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.legal_documents
import com.brivofen.ui.resources.legal_privacy_policy
import com.brivofen.ui.resources.legal_terms_of_service
import com.brivofen.ui.resources.tv_legal_scan_hint
import org.jetbrains.compose.resources.stringResource

// Full-screen TV panel with the legal heading, QR codes for the privacy policy
// and terms of service, a scan hint and a close button.
@Composable
internal fun TvLegalDocumentsOverlay(
    onClose: () -> Unit
) {
    val colors = vpnColors()
    // Delegated read of a State, so any change to the loaded URLs recomposes this panel. The value
    // is nullable, and the safe calls below pass null to both tiles while it is unset.
    val urls by rememberLegalDocumentUrls()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = stringResource(Res.string.legal_documents),
                color = colors.textPrimary,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(modifier = Modifier.height(VpnSpacing.lg))
            // Top alignment keeps both tile titles on one line even if one tile is taller than the
            // other.
            Row(
                horizontalArrangement = Arrangement.spacedBy(VpnSpacing.xxl),
                verticalAlignment = Alignment.Top
            ) {
                LegalDocumentQr(
                    title = stringResource(Res.string.legal_privacy_policy),
                    url = urls?.privacyPolicy
                )
                LegalDocumentQr(
                    title = stringResource(Res.string.legal_terms_of_service),
                    url = urls?.termsOfService
                )
            }
            Spacer(modifier = Modifier.height(VpnSpacing.md))
            Text(
                text = stringResource(Res.string.tv_legal_scan_hint),
                color = colors.textSecondary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            Spacer(modifier = Modifier.height(VpnSpacing.md))
            // This overlay holds no visibility state of its own, so the caller must remove it from
            // composition inside onClose.
            LegalCloseButton(onClose = onClose)
        }
    }
}
