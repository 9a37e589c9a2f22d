/*
 * Renders a one-line, right-aligned latency label and a legend chip for ping info. PingBadge picks
 * its text from a known latency in milliseconds, a pending state or an unavailable state. When the
 * latency is null, a spoken description stands in for the placeholder glyph.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.multihop_estimated_ping
import com.brivofen.ui.resources.servers_ping_info_title
import com.brivofen.ui.resources.servers_ping_measuring_cd
import com.brivofen.ui.resources.servers_ping_seconds
import com.brivofen.ui.resources.servers_ping_seconds_estimated
import com.brivofen.ui.resources.servers_ping_unavailable_cd
import com.brivofen.ui.resources.servers_ping_unit
import org.jetbrains.compose.resources.stringResource

/**
 * Latency badge, e.g. `82 ms`. Shows an ellipsis while pending and a dash when unavailable.
 */
@Composable
fun PingBadge(
    latencyMs: Int?,
    modifier: Modifier = Modifier,
    estimated: Boolean = false,
    pending: Boolean = false,
) {
    // Placeholder glyphs get a spoken description instead of their raw text.
    val viewDescription = when {
        // A known latency keeps the Text's own semantics, so the displayed number is read aloud.
        // The pending flag matters only when latencyMs is null.
        latencyMs != null -> null
        pending -> stringResource(Res.string.servers_ping_measuring_cd)
        else -> stringResource(Res.string.servers_ping_unavailable_cd)
    }
    val a11yModifier = if (viewDescription != null) {
        // clearAndSetSemantics drops the glyph from accessibility output and exposes only the
        // description.
        Modifier.clearAndSetSemantics { contentDescription = viewDescription }
    } else {
        Modifier
    }
    // Tabular figures ("tnum"), a minimum width and end alignment keep digits lined up across
    // rows.
    Text(
        text = when {
            latencyMs == null -> if (pending) "…" else "—"
            // For example, 1250 ms gives seconds 1 and tenths 250/100 = 2. Integer division
            // truncates, so 1999 ms gives 1 and 9, not 2.0.
            latencyMs >= MS_PER_SECOND -> {
                val seconds = latencyMs / MS_PER_SECOND
                val tenths = (latencyMs % MS_PER_SECOND) / MS_PER_TENTH
                val templateId = if (estimated) Res.string.servers_ping_seconds_estimated
                else Res.string.servers_ping_seconds
                stringResource(templateId, seconds, tenths)
            }
            // Estimated latencies under a second use their own template with the raw millisecond
            // value. The estimated flag is ignored when latencyMs is null.
            estimated -> {
                stringResource(Res.string.multihop_estimated_ping, latencyMs)
            }
            else -> "$latencyMs ${stringResource(Res.string.servers_ping_unit)}"
        },
        modifier = modifier.widthIn(min = PingBadgeMinWidth).then(a11yModifier),
        style = MaterialTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.End,
        overflow = TextOverflow.Clip,
        maxLines = 1,
    )
}

/**
 * Wraps LegendChip and always uses the ping info title as its description.
 */
@Composable
fun PingLegend(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LegendChip(
        label = label,
        description = stringResource(Res.string.servers_ping_info_title),
        onClick = onClick,
        modifier = modifier,
    )
}

private val PingBadgeMinWidth = 46.dp
private const val MS_PER_SECOND = 1000
private const val MS_PER_TENTH = 100
