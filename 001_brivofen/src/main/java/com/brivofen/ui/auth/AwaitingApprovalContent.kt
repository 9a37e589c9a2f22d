/*
 * Lays out the waiting-for-approval login screen and a titled QR card for a legal document link.
 * AwaitingApprovalContent takes its fields from the AwaitingApproval state and splits them between
 * a QR pane and an instruction pane. Neither function holds state of its own; each only arranges
 * what it is given.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.install.QrCodeBox

@Composable
internal fun AwaitingApprovalContent(state: TvLoginPhase.AwaitingApproval) {
    // Vertical centring keeps the shorter pane aligned to the middle of the taller one.
    Row(verticalAlignment = Alignment.CenterVertically) {
        QrPane(payload = state.qrPayload, secondsRemaining = state.secondsRemaining)
        Spacer(modifier = Modifier.width(VpnSpacing.xxl))
        InstructionPane(
            userCode = state.userCode,
            matchCode = state.matchCode,
            verificationUri = state.verificationUri,
            isOffline = state.isOffline,
        )
    }
}

/**
 * A fixed QR size keeps every legal card the same size, whatever the URL length.
 */
private val LEGAL_QR_SIZE: Dp = 160.dp
/**
 * Caps the caption width so a long address wraps inside the card instead of widening the column.
 */
private val LEGAL_URL_MAX_WIDTH: Dp = 280.dp

@Composable
internal fun LegalDocumentQr(title: String, url: String?) {
    val colors = vpnColors()
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = colors.textPrimary,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(VpnSpacing.sm))
        // The title also serves as the QR's accessibility description.
        QrCodeBox(payload = url, contentDescription = title, modifier = Modifier.size(LEGAL_QR_SIZE))
        Spacer(modifier = Modifier.height(VpnSpacing.sm))
        // A null url gives an empty caption, but minLines still reserves its height, so the card
        // keeps the same height with or without a URL.
        Text(
            text = url?.let { displayUri(it) } ?: "",
            color = colors.textSecondary,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            textAlign = TextAlign.Center,
            minLines = LEGAL_URL_MIN_LINES,
            modifier = Modifier.widthIn(max = LEGAL_URL_MAX_WIDTH),
        )
    }
}
