/*
 * Shows a fullscreen TV dialog with a QR code for a web upgrade page, then watches for the upgrade
 * to take effect. When the screen opens, it records a baseline: the tier and whether any server
 * was locked. On every recomposition, upgradePhase compares the live tier and server list against
 * that baseline to pick Waiting, Applying, Stalled or Confirmed. While the phase is not Confirmed,
 * UpgradeWatchEffect polls the profile and syncs servers now and then. It sets stalled once its
 * time window runs out. The recheck button clears stalled and bumps watchToken, which restarts
 * that loop with a fresh timer.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.VpnServer
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.components.EnsureFullscreenDialogWindow
import com.brivofen.ui.components.fullscreenDialogProperties
import com.brivofen.ui.designsystem.TvSafeArea
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.rememberTvInitialFocus
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.install.QrCodeBox
import com.brivofen.ui.legal.LegalLinks
import com.brivofen.ui.platform.currentLocaleTag
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_activated_cta
import com.brivofen.ui.resources.billing_check_status_cta
import com.brivofen.ui.resources.error_action_dismiss
import com.brivofen.ui.resources.premium_required_message
import com.brivofen.ui.resources.tv_login_step_scan
import com.brivofen.ui.resources.tv_upgrade_applying
import com.brivofen.ui.resources.tv_upgrade_confirmed
import com.brivofen.ui.resources.tv_upgrade_manual_hint
import com.brivofen.ui.resources.tv_upgrade_qr_cd
import com.brivofen.ui.resources.tv_upgrade_stalled
import com.brivofen.ui.resources.tv_upgrade_step_open
import com.brivofen.ui.resources.tv_upgrade_step_wait
import com.brivofen.ui.resources.tv_upgrade_title
import com.brivofen.ui.resources.tv_upgrade_waiting
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.compose.resources.stringResource
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource

/**
 * Appended after the locale segment, so the final URL has the shape base/locale/plans, built in
 * rememberUpgradeUrl.
 */
private const val UPGRADE_PATH = "plans"

/**
 * Upper bound on waiting for a non-empty server list when taking the baseline; after it expires,
 * the baseline counts as having no locked servers.
 */
private const val BASELINE_WAIT_MS = 3_000L

private const val WATCH_INTERVAL_MS = 10_000L

/**
 * With the 10 s interval, servers are synced on ticks 0, 3, 6 and so on: once on the first pass,
 * then roughly every 30 s.
 */
private const val CATALOGUE_SYNC_EVERY_TICKS = 3

/**
 * With 10 s between polls, this allows at most about 60 profile requests before the loop reports a
 * stall; slow calls mean fewer.
 */
private val WATCH_WINDOW = 10.minutes

private val TV_UPGRADE_QR_SIZE = 280.dp

private val TV_UPGRADE_URL_MAX_WIDTH = 320.dp

/**
 * Two reserved lines keep the pane's height fixed while the URL is still null and the hint is
 * empty, so the layout does not jump when it arrives.
 */
private const val TV_UPGRADE_URL_MIN_LINES = 2

private val TV_UPGRADE_TEXT_MAX_WIDTH = 460.dp

private val TV_UPGRADE_SPINNER_SIZE = 18.dp

private val TV_UPGRADE_SPINNER_STROKE = 2.dp

@Composable
fun TvUpgradeQrScreen(onDismiss: () -> Unit) {
    val graph = LocalUiGraph.current
    val upgradeUrl by rememberUpgradeUrl()
    val tier by graph.subscriptionSource.tier.collectAsStateWithLifecycle()
    // Starts as an empty list, which upgradePhase never treats as confirmed when the baseline had
    // locked servers.
    val servers by graph.serverRepository.observeServers()
        .collectAsStateWithLifecycle(initialValue = emptyList<VpnServer>())

    // Tier and lock state captured once when the screen opens.
    var baseline by remember { mutableStateOf<UpgradeBaseline?>(null) }
    // Keyed on Unit, so the baseline is taken once per time this screen enters composition and is
    // not retaken by rechecks.
    LaunchedEffect(Unit) {
        // Returns null if no non-empty list arrives within the wait.
        val loaded = withTimeoutOrNull(BASELINE_WAIT_MS) {
            graph.serverRepository.observeServers().first { it.isNotEmpty() }
        }

        // The tier is read after the server wait, so any change during those up to 3 s becomes
        // part of the baseline.
        val value = graph.subscriptionSource.tier.value

        // A timeout (null) counts as false, which makes confirmation depend on the Free-to-Premium
        // tier change instead of lock state.
        val hadLocked = loaded?.any { it.locked } == true
        baseline = UpgradeBaseline(value, hadLocked)
    }

    // Set only by the watch loop when its window ends; cleared only by the recheck action.
    var stalled by remember { mutableStateOf(false) }

    // Used as a key of the watch effect; each increment cancels the running loop and starts a new
    // one, with tick back at 0 and a fresh time window.
    var watchToken by remember { mutableIntStateOf(0) }

    val phase = upgradePhase(baseline, tier, servers, stalled)

    // Because the phase is a key, moving into or out of Applying also restarts the loop and its
    // window; reaching Confirmed cancels polling.
    UpgradeWatchEffect(
        watchToken = watchToken,
        active = phase != TvUpgradePhase.Confirmed,
        applying = phase == TvUpgradePhase.Applying,
        onStalled = remember { { stalled = true } },
    )

    Dialog(
        onDismissRequest = onDismiss,
        properties = fullscreenDialogProperties,
    ) {
        EnsureFullscreenDialogWindow()
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = maxOf(VpnSpacing.xxl, TvSafeArea.horizontal),
                        vertical = maxOf(VpnSpacing.xxl, TvSafeArea.vertical),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(VpnSpacing.xxxl),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    UpgradeQrPane(upgradeUrl)
                    Column(
                        modifier = Modifier.widthIn(max = TV_UPGRADE_TEXT_MAX_WIDTH),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        UpgradeInstructions(phase)
                        Spacer(Modifier.height(VpnSpacing.lg))
                        UpgradeActions(
                            phase = phase,
                            onRecheck = {
                                stalled = false
                                watchToken++
                            },
                            onDismiss = onDismiss,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun UpgradeQrPane(url: String?) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        QrCodeBox(
            payload = url,
            contentDescription = stringResource(Res.string.tv_upgrade_qr_cd),
            modifier = Modifier.size(TV_UPGRADE_QR_SIZE),
        )
        Spacer(Modifier.height(VpnSpacing.sm))
        // The scheme is stripped to shorten the typed URL; the hint is empty until the URL
        // resolves.
        val hint = url?.let { stringResource(Res.string.tv_upgrade_manual_hint, displayUri(it)) }.orEmpty()
        Text(
            text = hint,
            modifier = Modifier.widthIn(max = TV_UPGRADE_URL_MAX_WIDTH),
            color = vpnColors().textSecondary,
            textAlign = TextAlign.Center,
            minLines = TV_UPGRADE_URL_MIN_LINES,
            style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
        )
    }
}

private fun displayUri(uri: String): String = uri.removePrefix("https://").removePrefix("http://")

@Composable
private fun UpgradeInstructions(phase: TvUpgradePhase) {
    Text(
        text = stringResource(Res.string.tv_upgrade_title),
        color = vpnColors().textPrimary,
        style = MaterialTheme.typography.headlineMedium,
    )
    Text(
        text = stringResource(Res.string.premium_required_message),
        modifier = Modifier.padding(top = VpnSpacing.xs),
        color = vpnColors().textSecondary,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(VpnSpacing.lg))
    UpgradeStep(stringResource(Res.string.tv_login_step_scan))
    UpgradeStep(stringResource(Res.string.tv_upgrade_step_open))
    UpgradeStep(stringResource(Res.string.tv_upgrade_step_wait))
    Spacer(Modifier.height(VpnSpacing.lg))
    UpgradeStatusLine(phase)
}

@Composable
private fun UpgradeStep(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = VpnSpacing.xs),
        color = vpnColors().textSecondary,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
private fun UpgradeStatusLine(phase: TvUpgradePhase) {
    // The spinner shows only while a result is still expected; Stalled and Confirmed show text
    // alone.
    val working = phase == TvUpgradePhase.Waiting || phase == TvUpgradePhase.Applying
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        if (working) {
            CircularProgressIndicator(
                modifier = Modifier.size(TV_UPGRADE_SPINNER_SIZE),
                strokeWidth = TV_UPGRADE_SPINNER_STROKE,
            )
            Spacer(Modifier.width(VpnSpacing.sm))
        }
        val label = when (phase) {
            TvUpgradePhase.Waiting -> stringResource(Res.string.tv_upgrade_waiting)
            TvUpgradePhase.Applying -> stringResource(Res.string.tv_upgrade_applying)
            TvUpgradePhase.Stalled -> stringResource(Res.string.tv_upgrade_stalled)
            TvUpgradePhase.Confirmed -> stringResource(Res.string.tv_upgrade_confirmed)
        }
        Text(text = label, color = vpnColors().textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun UpgradeActions(phase: TvUpgradePhase, onRecheck: () -> Unit, onDismiss: () -> Unit) {
    // Once confirmed, the primary button turns into an acknowledge action that closes the dialog,
    // instead of a recheck.
    val confirmed = phase == TvUpgradePhase.Confirmed
    Row(
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        VpnButton(
            text = stringResource(
                if (confirmed) Res.string.billing_activated_cta else Res.string.billing_check_status_cta,
            ),
            onClick = if (confirmed) onDismiss else onRecheck,
            modifier = Modifier
                .focusRequester(rememberTvInitialFocus())
                .tvFocusRing(shape = VpnRadius.unifiedShape),
        )
        VpnButton(
            text = stringResource(Res.string.error_action_dismiss),
            onClick = onDismiss,
            modifier = Modifier.tvFocusRing(shape = VpnRadius.unifiedShape),
            style = VpnButtonStyle.Subdued,
        )
    }
}

@Composable
private fun rememberUpgradeUrl(): State<String?> {
    val graph = LocalUiGraph.current
    val resolver = graph.apiEndpointResolver
    // The locale segment is a key of produceState, so a locale change rebuilds the URL.
    val localeSegment = LegalLinks.localeSegment(currentLocaleTag())
    return produceState<String?>(initialValue = null, localeSegment) {
        // Any failure other than cancellation leaves the URL null, so the QR pane gets a null
        // payload and an empty hint. Cancellation is rethrown so that leaving composition still
        // stops the producer.
        val base = try {
            resolver.resolveWebPageBaseUrl().trimEnd('/')
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
        // For example, a resolved base ending in "/" is trimmed first, giving base + "/" + locale
        // + "/plans" with no double slash.
        value = base?.let { "$it/$localeSegment/$UPGRADE_PATH" }
    }
}

@Composable
private fun UpgradeWatchEffect(watchToken: Int, active: Boolean, applying: Boolean, onStalled: () -> Unit) {
    val graph = LocalUiGraph.current
    LaunchedEffect(active, applying, watchToken) {
        // When not active, this exits at once, so no polling runs after confirmation.
        if (!active) return@LaunchedEffect
        // A monotonic mark measures elapsed time independently of wall-clock changes; each restart
        // of the effect sets a new mark.
        val started = TimeSource.Monotonic.markNow()
        var tick = 0
        while (true) {
            // The window is checked before each poll, so the stall is reported on the first pass
            // after 10 minutes have elapsed.
            if (started.elapsedNow() >= WATCH_WINDOW) {
                onStalled()
                return@LaunchedEffect
            }
            // The result is not used here; the phase changes only through the tier and server
            // flows collected by the screen.
            graph.authRepository.getUserProfile()
            if (tick % CATALOGUE_SYNC_EVERY_TICKS == 0) graph.serverRepository.syncServers()
            tick++
            delay(WATCH_INTERVAL_MS)
        }
    }
}

private fun upgradePhase(
    baseline: UpgradeBaseline?,
    tier: Tier?,
    servers: List<VpnServer>,
    stalled: Boolean,
): TvUpgradePhase {
    // Until the baseline exists, the phase is always Waiting, even if the tier has already
    // changed.
    if (baseline == null) return TvUpgradePhase.Waiting
    // If locked servers existed at the start, confirmation needs a non-empty list with none
    // locked; otherwise it needs a Free-to-Premium change. Example: the baseline is Free with
    // locks and the tier becomes Premium while servers are still locked. Then confirmed is false
    // and applying is true, giving Applying.
    val confirmed =
        if (baseline.hadLocked) servers.isNotEmpty() && servers.none { it.locked }
        else baseline.tier is Tier.Free && tier is Tier.Premium
    val applying = baseline.tier is Tier.Free && tier is Tier.Premium
    // Order matters: Confirmed overrides a stall, and a stall overrides Applying, so a Premium
    // tier whose servers never unlock ends as Stalled until a recheck.
    return when {
        confirmed -> TvUpgradePhase.Confirmed
        applying && !stalled -> TvUpgradePhase.Applying
        stalled -> TvUpgradePhase.Stalled
        else -> TvUpgradePhase.Waiting
    }
}
