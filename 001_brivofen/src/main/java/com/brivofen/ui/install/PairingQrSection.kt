/*
 * Shows the device-pairing section of the install flow by mapping an InstallCodesUiState to one
 * phase and crossfading to that phase's composable. pairingPhase picks the phase by a fixed
 * priority, so several true flags still yield a single view. The code phase builds a card from the
 * pending code data: a QR bitmap encoded on a background dispatcher, the invitation code with a
 * copy button, and an m:ss lifetime. Retry and both refresh buttons all call the one onRetry
 * callback, and onDone is only passed to the added-device view. The state is only read here; the
 * caller owns it and its updates.
 */
package com.brivofen.ui.install

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.brivofen.core.error.AppErrorView
import com.brivofen.data.install.InstallCodeCreatedData
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.rememberClipboardCopier
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.vpnAdaptive
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.components.VpnCard
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.refresh
import com.brivofen.ui.icons.tick01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.account_auth_copied
import com.brivofen.ui.resources.account_auth_copy
import com.brivofen.ui.resources.error_action_retry
import com.brivofen.ui.resources.install_codes_enter_step
import com.brivofen.ui.resources.install_codes_expired
import com.brivofen.ui.resources.install_codes_invitation_code
import com.brivofen.ui.resources.install_codes_qr_description
import com.brivofen.ui.resources.install_codes_refresh
import com.brivofen.ui.resources.install_codes_unavailable
import com.brivofen.ui.resources.install_codes_valid_for
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.stringResource

/**
 * Crossfade compares these values, so changes inside one phase, such as the countdown ticking,
 * recompose in place without starting a fade.
 */
private enum class PairingPhase { Loading, Content, Error, Unavailable, Checking, Added }

/**
 * QR + code pairing section. Crossfades between the loading, code, error, unavailable,
 * checking and added phases; the fade is shorter when reduced motion is on.
 */
@Composable
fun PairingQrSection(
    state: InstallCodesUiState,
    onRetry: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val phase = state.pairingPhase()
    val reduced = LocalReducedMotion.current
    // Reduced motion shortens the fade from 300 ms to 100 ms but keeps the same easing.
    val spec = tween<Float>(
        durationMillis = if (reduced) 100 else 300,
        easing = AnimationConstants.Easings.Out,
    )
    // During a fade the outgoing and incoming phases are both drawn from the latest state. A phase
    // whose data has already gone null therefore draws nothing, which is why Content and Error go
    // through ?.let.
    Crossfade(
        targetState = phase,
        modifier = modifier.fillMaxWidth(),
        animationSpec = spec,
        label = "device_sign_in_phase",
    ) { current ->
        when (current) {
            PairingPhase.Loading -> LoadingContent()
            PairingPhase.Content ->
                state.pendingQr?.let { qr ->
                    key(qr.id) { SignInCodeContent(qr, state.remainingSeconds, onRetry) }
                }
            PairingPhase.Checking -> CheckingConnectionContent()
            // The device name falls back to empty while this phase fades out after addedDevice has
            // been cleared.
            PairingPhase.Added -> DeviceAddedContent(state.addedDevice?.deviceName.orEmpty(), onDone)
            PairingPhase.Unavailable -> UnavailableCode(expired = state.expired, onRefresh = onRetry)
            PairingPhase.Error ->
                state.error?.let { error ->
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        AppErrorView(error)
                        Spacer(Modifier.height(VpnSpacing.md))
                        VpnButton(
                            text = stringResource(Res.string.error_action_retry),
                            onClick = onRetry,
                        )
                    }
                }
        }
    }
}

/**
 * The order of the branches sets the priority. For example, expired with a non-null pendingQr
 * gives Unavailable, so a stale QR is never shown. An error only surfaces when there is no pending
 * code, and a state with none of these set shows the spinner.
 */
private fun InstallCodesUiState.pairingPhase(): PairingPhase = when {
    addedDevice != null -> PairingPhase.Added
    checkingConnection -> PairingPhase.Checking
    expired || unavailable -> PairingPhase.Unavailable
    pendingQr != null -> PairingPhase.Content
    error != null -> PairingPhase.Error
    else -> PairingPhase.Loading
}

/**
 * The ready state: QR code, invitation code with copy action and the remaining code lifetime.
 */
@Composable
private fun SignInCodeContent(
    data: InstallCodeCreatedData,
    remainingSeconds: Long,
    onRefresh: () -> Unit,
) {
    // The card stacks the step title, the QR, a divider, the invitation code row and the lifetime
    // row, top to bottom.
    VpnCard(
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            text = stringResource(Res.string.install_codes_enter_step),
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(VpnSpacing.lg))
        QrContent(data.qrPayload)
        HorizontalDivider(modifier = Modifier.padding(vertical = VpnSpacing.lg))
        Text(
            text = stringResource(Res.string.install_codes_invitation_code),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.height(VpnSpacing.sm))
        InvitationCodeRow(data.code)
        CodeLifetime(remainingSeconds, onRefresh)
    }
}

@Composable
private fun InvitationCodeRow(code: String) {
    val clipboard = rememberClipboardCopier()
    // Regex.matches tests the whole string, so only exactly six digits qualify. "123456" shows as
    // "123 456" in displayLarge, while a seven-digit or alphanumeric code shows unchanged in
    // bodyLarge.
    val grouped = NUMERIC_CODE.matches(code)
    // The label follows the copier's copied flag and serves as the button's accessibility text,
    // since neither icon carries its own description.
    val copyLabel = stringResource(
        if (clipboard.copied) Res.string.account_auth_copied else Res.string.account_auth_copy,
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(VpnRadius.unifiedShape)
            .background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .padding(
                start = VpnSpacing.lg,
                top = VpnSpacing.xs,
                end = VpnSpacing.xs,
                bottom = VpnSpacing.xs,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = if (grouped) code.chunked(CODE_GROUP_SIZE).joinToString(" ") else code,
            modifier = Modifier.weight(1f),
            fontFamily = FontFamily.Monospace,
            style = if (grouped) MaterialTheme.typography.displayLarge else MaterialTheme.typography.bodyLarge,
        )
        IconButton(
            onClick = { clipboard.copy(code) },
            modifier = Modifier.semantics {
                contentDescription = copyLabel
            },
        ) {
            if (clipboard.copied) {
                Icon(HugeIcons.tick01, contentDescription = null)
            } else {
                CopyCodeSymbol()
            }
        }
    }
}

@Composable
private fun CodeLifetime(
    remainingSeconds: Long,
    onRefresh: () -> Unit,
) {
    // For example, 125 s gives minutes 2 and seconds "05", so the text reads "2:05". Minutes are
    // not padded, so 605 s reads "10:05".
    val minutes = remainingSeconds / SECONDS_PER_MINUTE
    val seconds = (remainingSeconds % SECONDS_PER_MINUTE).toString().padStart(2, '0')
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            text = stringResource(Res.string.install_codes_valid_for, "$minutes:$seconds"),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // This refresh uses the same callback as the retry and unavailable actions.
        TextButton(onClick = onRefresh) { Text(stringResource(Res.string.install_codes_refresh)) }
    }
}

@Composable
private fun UnavailableCode(expired: Boolean, onRefresh: () -> Unit) {
    VpnCard(color = MaterialTheme.colorScheme.surfaceVariant) {
        // The expired heading appears only for an expired code. A code that is simply unavailable
        // shows just the body text.
        if (expired) {
            Text(
                text = stringResource(Res.string.install_codes_expired),
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(VpnSpacing.sm))
        }
        Text(
            text = stringResource(Res.string.install_codes_unavailable),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(VpnSpacing.lg))
        VpnButton(
            text = stringResource(Res.string.install_codes_refresh),
            onClick = onRefresh,
            style = VpnButtonStyle.Secondary,
            leadingIcon = HugeIcons.refresh,
        )
    }
}

/**
 * Encodes the QR payload off the main thread and shows it on a white square, also in dark mode.
 */
@Composable
private fun QrContent(payload: String) {
    val qrEncoder = LocalUiGraph.current.qrEncoder
    // produceState is keyed on payload, so a new payload cancels the running encode and starts
    // another. The value stays null until the first encode finishes, and the box shows a spinner
    // until then.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, payload) {
        value = withContext(Dispatchers.Default) {
            // The bitmap is always encoded at a fixed pixel size and then scaled into the box with
            // ContentScale.Fit.
            qrEncoder.encode(payload, QR_BITMAP_PX)
        }
    }
    val adaptive = vpnAdaptive()
    // Compact-height windows cap the QR at 200 dp instead of 260 dp, so the card fits with less
    // vertical room.
    val maxQrSize = if (adaptive.isCompactHeight) COMPACT_QR_MAX else REGULAR_QR_MAX
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // widthIn caps the size before fillMaxWidth and aspectRatio make the box a square. The
        // padding after the white background leaves a white margin around the code.
        Box(
            modifier = Modifier
                .widthIn(max = maxQrSize)
                .fillMaxWidth()
                .aspectRatio(1F)
                .clip(VpnRadius.unifiedShape)
                .background(Color.White)
                .padding(VpnSpacing.md),
            contentAlignment = Alignment.Center,
        ) {
            // The delegated state is read once into a local so the null check smart-casts.
            val image = bitmap
            if (image == null) {
                CircularProgressIndicator()
            } else {
                Image(
                    bitmap = image,
                    contentDescription = stringResource(Res.string.install_codes_qr_description),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

@Composable
private fun CopyCodeSymbol() {
    // The paper colour matches the code row's background, so the filled front sheet hides the part
    // of the back outline it overlaps.
    val ink = MaterialTheme.colorScheme.onSurface
    val paper = MaterialTheme.colorScheme.surfaceContainerHighest
    Canvas(modifier = Modifier.size(24.dp)) {
        val radius = CornerRadius(2.dp.toPx(), 2.dp.toPx())
        val stroke = Stroke(width = 1.8.dp.toPx())
        // The back sheet is only outlined: 12 by 15 dp at (4, 3).
        drawRoundRect(
            color = ink,
            topLeft = Offset(4.dp.toPx(), 3.dp.toPx()),
            size = Size(12.dp.toPx(), 15.dp.toPx()),
            cornerRadius = radius,
            style = stroke,
        )
        val foreground = Offset(8.dp.toPx(), 7.dp.toPx())
        // The front sheet sits 4 dp right and down from the back one. It is filled first to mask
        // the overlap and then outlined with the same stroke.
        drawRoundRect(
            color = paper,
            topLeft = foreground,
            size = Size(12.dp.toPx(), 15.dp.toPx()),
            cornerRadius = radius,
        )
        drawRoundRect(
            color = ink,
            topLeft = foreground,
            size = Size(12.dp.toPx(), 15.dp.toPx()),
            cornerRadius = radius,
            style = stroke,
        )
    }
}

@Composable
private fun LoadingContent() {
    // The loading placeholder uses the same square footprint as a regular-size QR, so the layout
    // keeps its height when the code appears.
    Box(
        modifier = Modifier
            .widthIn(max = REGULAR_QR_MAX)
            .fillMaxWidth()
            .aspectRatio(1F),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

/** Six-digit numeric codes are shown in groups of three. */
private val NUMERIC_CODE = Regex("[0-9]{6}")
/**
 * Group size 3 splits a six-digit code into two groups.
 */
private const val CODE_GROUP_SIZE = 3
private const val SECONDS_PER_MINUTE = 60L

// Pixel size of the rendered QR bitmap.
private const val QR_BITMAP_PX = 1024
/**
 * These are upper bounds; on narrower widths the QR box shrinks to the available width.
 */
private val COMPACT_QR_MAX = 200.dp
private val REGULAR_QR_MAX = 260.dp
