package com.brivofen.ui.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.designsystem.VpnContentWidth
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.components.VpnPrimaryButton
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.global
import com.brivofen.ui.platform.DesktopBrowser
import com.brivofen.ui.platform.WebCabinetRequest
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.desktop_cabinet_done
import com.brivofen.ui.resources.desktop_cabinet_failed_message
import com.brivofen.ui.resources.desktop_cabinet_failed_title
import com.brivofen.ui.resources.desktop_cabinet_message
import com.brivofen.ui.resources.desktop_cabinet_open_again
import com.brivofen.ui.resources.desktop_cabinet_reopen
import com.brivofen.ui.resources.desktop_cabinet_title
import com.brivofen.ui.resources.error_action_retry
import java.net.URI
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/**
 * Compared case-insensitively against the whole request URL.
 */
private const val SESSION_TOKEN_MARKER = "session_token="

/**
 * App-chrome "the portal is open in your browser" screen shown in the
 * desktop cabinet overlay.
 *
 * ## Close-on-return
 *
 * When the user switches back to our app window after the browser flow, the
 * modal auto-dismisses. Gated on
 * [androidx.compose.ui.platform.LocalWindowInfo.isWindowFocused] so it only
 * fires after a real unfocused-then-focused transition within this modal's
 * lifetime.
 *
 * ## Single-use URLs
 *
 * URLs carrying a `session_token=` are treated as single-use: the secondary
 * action dismisses the modal instead of opening the URL again. Other URLs
 * keep the open-again action.
 *
 * ## Failed-handoff state
 *
 * When `DesktopBrowser.failedHandOff` reports this request's URL, the modal
 * swaps to a failure message with a Retry action, and close-on-return is
 * not armed.
 */
@Composable
fun DesktopCabinetBrowserModal(
    request: WebCabinetRequest,
    onDismiss: () -> Unit,
) {
    val colors = vpnColors()
    // Recomputed only when the URL changes. Empty for a malformed URL or one without a host, which
    // hides the chip below.
    val host = remember(request.url) { hostOf(request.url) }
    // Case-insensitive substring match anywhere in the URL, including path, query or fragment;
    // "SESSION_TOKEN=" counts as well.
    val singleUse = remember(request.url) { request.url.contains(SESSION_TOKEN_MARKER, ignoreCase = true) }

    // When the OS could not open the URL, swap to the failure message so the
    // user knows where the dead-end is.
    val failedHandOff by DesktopBrowser.failedHandOff.collectAsStateWithLifecycle()
    // Exact string match, so a failure reported for a different URL leaves this modal in its
    // normal state.
    val handOffFailed = failedHandOff == request.url

    // Close on return from the browser (window-focus regain).
    if (!handOffFailed) {
        // Inside a condition, so while the hand-off is failed this leaves composition. That
        // cancels any pending delay and drops wasUnfocused, and a later return to the normal state
        // must again see the window lose focus first.
        AutoDismissOnReturnFromBrowser(onDismiss = onDismiss)
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = colors.navBarBackground,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(VpnSpacing.xxl),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = VpnContentWidth.max),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(VpnSpacing.lg),
            ) {
                BrowserHandoffIconPlate()
                Text(
                    text =
                        stringResource(
                            if (handOffFailed) {
                                Res.string.desktop_cabinet_failed_title
                            } else {
                                Res.string.desktop_cabinet_title
                            },
                        ),
                    style = MaterialTheme.typography.titleLarge,
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text =
                        stringResource(
                            if (handOffFailed) {
                                Res.string.desktop_cabinet_failed_message
                            } else {
                                Res.string.desktop_cabinet_message
                            },
                        ),
                    style = MaterialTheme.typography.bodyMedium,
                    color = colors.textSecondary,
                    textAlign = TextAlign.Center,
                )
                // Hidden when hostOf found no host, so no empty chip is drawn.
                if (host.isNotEmpty()) {
                    HostChip(host = host)
                }
                CabinetActions(
                    url = request.url,
                    handOffFailed = handOffFailed,
                    singleUse = singleUse,
                    onDismiss = onDismiss,
                )
            }
        }
    }
}

@Composable
private fun CabinetActions(
    url: String,
    handOffFailed: Boolean,
    singleUse: Boolean,
    onDismiss: () -> Unit,
) {
    if (handOffFailed) {
        // Failed hand-off: Done as the secondary action, Retry in the
        // primary slot so re-invoking is the obvious recovery action.
        VpnButton(
            text = stringResource(Res.string.desktop_cabinet_done),
            onClick = onDismiss,
            style = VpnButtonStyle.Secondary,
            fullWidth = true,
        )
        VpnPrimaryButton(
            text = stringResource(Res.string.error_action_retry),
            onClick = { DesktopBrowser.open(url) },
        )
        // In the failed state only Done and Retry are shown; the single-use and open-again branch
        // below is skipped.
        return
    }
    // Single-use URLs can't be opened a second time, so the secondary action
    // dismisses the modal instead of re-opening the URL.
    VpnButton(
        text =
            stringResource(
                if (singleUse) Res.string.desktop_cabinet_reopen else Res.string.desktop_cabinet_open_again,
            ),
        onClick = {
            if (singleUse) {
                // Back to the launcher.
                onDismiss()
            } else {
                // Opens the same URL again; only reachable for URLs without the session marker.
                DesktopBrowser.open(url)
            }
        },
        style = VpnButtonStyle.Secondary,
        fullWidth = true,
    )
    VpnPrimaryButton(
        text = stringResource(Res.string.desktop_cabinet_done),
        onClick = onDismiss,
    )
}

@Composable
private fun HostChip(host: String) {
    val colors = vpnColors()
    Text(
        text = host,
        modifier =
            Modifier
                .clip(VpnRadius.calloutShape)
                .background(colors.surfaceVariant)
                .padding(horizontal = VpnSpacing.md, vertical = VpnSpacing.sm),
        style = MaterialTheme.typography.bodyMedium,
        color = colors.textPrimary,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}

private val ICON_PLATE_SIZE = 56.dp
private val ICON_SIZE = 28.dp
/**
 * Low alpha gives a faint accent-tinted plate behind the accentInk-coloured icon.
 */
private const val ICON_PLATE_ALPHA = 0.12f

@Composable
private fun BrowserHandoffIconPlate() {
    val colors = vpnColors()
    Box(
        modifier =
            Modifier
                .size(ICON_PLATE_SIZE)
                .clip(VpnRadius.unifiedShape)
                .background(colors.accent.copy(alpha = ICON_PLATE_ALPHA)),
        contentAlignment = Alignment.Center,
    ) {
        // Decorative: the title text beside it carries the meaning, so screen readers skip the
        // icon.
        Icon(
            imageVector = HugeIcons.global,
            contentDescription = null,
            tint = colors.accentInk,
            modifier = Modifier.size(ICON_SIZE),
        )
    }
}

/**
 * runCatching absorbs the URISyntaxException for malformed input. URI.host is null for URLs such
 * as relative ones, and orEmpty maps that to "".
 */
private fun hostOf(url: String): String =
    runCatching { URI(url).host }.getOrNull().orEmpty()

private const val SETTLE_DELAY_MS = 300L

/**
 * Watches the host window for a Unfocused → Focused transition. That is the
 * user coming back from the browser into our app — when we see it, dismiss
 * the cabinet modal.
 *
 * Gated so it does not fire if [androidx.compose.ui.platform.LocalWindowInfo]
 * reports focus at mount: we only dismiss after we have *seen* the window
 * leave focus at least once.
 */
@Composable
private fun AutoDismissOnReturnFromBrowser(onDismiss: () -> Unit) {
    // The effect is keyed only on focus, so a new onDismiss from recomposition is read at invoke
    // time without restarting the delay.
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    val focused = LocalWindowInfo.current.isWindowFocused
    // Starts false, so a window that is already focused at mount never dismisses. It is not reset
    // after dismissing, so any later focus regain also fires.
    var wasUnfocused by remember { mutableStateOf(false) }
    // Keyed on focus, so each change cancels the running block and starts a new one. If focus is
    // lost again within the 300 ms delay, the pending dismiss is cancelled; a quick in-and-out of
    // the window does not close the modal.
    LaunchedEffect(focused) {
        if (!focused) {
            wasUnfocused = true
        } else if (wasUnfocused) {
            // Settle time before dismissing, so a focus regain that flips straight back to
            // unfocused cancels here instead of closing the modal.
            delay(SETTLE_DELAY_MS)
            currentOnDismiss.value.invoke()
        }
    }
}
