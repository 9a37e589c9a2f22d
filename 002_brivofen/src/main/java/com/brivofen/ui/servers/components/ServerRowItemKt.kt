/*
 * Builds the free-tier server card rows and the connect-button label for the servers screen.
 * resolveConnectButtonText maps the current VpnConnectionState to a localized label.
 * FreeConnectionsCardContent shows the selected server, or a loading placeholder while it is null,
 * and FreeCardRouteRow shows a multi-hop exit and entry pair. Both hand their content to
 * FreeCardNavigableRow, which owns the click target, press scaling and focus ring. Their content
 * runs in RowScope, so each can give one column Modifier.weight and let the trailing items keep
 * their natural width.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.data.VpnServer
import com.brivofen.data.rememberLocalizedCountry
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.ui.designsystem.VpnColors
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.VpnStatusTokens
import com.brivofen.ui.designsystem.VpnTypography
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_change
import com.brivofen.ui.resources.servers_cancel_btn
import com.brivofen.ui.resources.servers_connect_btn
import com.brivofen.ui.resources.servers_disconnect_btn
import com.brivofen.ui.resources.servers_disconnecting_btn
import com.brivofen.ui.resources.servers_quick_connect_btn
import com.brivofen.vpn.MultiHopTarget
import com.brivofen.vpn.VpnConnectionState
import org.jetbrains.compose.resources.stringResource

/**
 * The when is used as an expression with only `is` branches and no else, so it must cover every
 * state. Adding a new VpnConnectionState subtype fails to compile until it gets a branch here.
 * Error shares the connect label with Disconnected, so after a failure the button offers to
 * connect again.
 */
@Composable
fun resolveConnectButtonText(
    connectionState: VpnConnectionState,
    isFastest: Boolean = false,
): String =
    when (connectionState) {
        is VpnConnectionState.Disconnected, is VpnConnectionState.Error ->
            if (isFastest) {
                // isFastest changes the label only in the Disconnected and Error branches. In
                // Connecting, Connected and Disconnecting the flag is ignored.
                stringResource(Res.string.servers_quick_connect_btn)
            } else {
                stringResource(Res.string.servers_connect_btn)
            }
        is VpnConnectionState.Connecting -> stringResource(Res.string.servers_cancel_btn)
        is VpnConnectionState.Connected -> stringResource(Res.string.servers_disconnect_btn)
        is VpnConnectionState.Disconnecting -> stringResource(Res.string.servers_disconnecting_btn)
    }

/** Free-tier card row showing the current server. */
@Composable
internal fun FreeConnectionsCardContent(
    server: VpnServer?,
    isFastest: Boolean,
    onOpenCountries: () -> Unit,
) {
    // No server resolved yet: show a placeholder row that still opens the country list.
    if (server == null) {
        // The placeholder goes through the same clickable shell, so the country list can be opened
        // before any server is known.
        FreeCardNavigableRow(onOpenCountries) {
            Text(
                text = "Loading servers…",
                style = VpnTypography.rowSubtitle,
                color = VpnColors.TextSecondary,
            )
        }
        // The early return means rememberLocalizedCountry is reached only once a server exists.
        return
    }
    // The localized name is used only in the subtitle text. The flag glyph and its background
    // colour are looked up from the raw server.country value.
    val countryName = rememberLocalizedCountry(server.country)

    FreeCardNavigableRow(onOpenCountries) {
        // The weight gives this column all width left after the trailing badge, ping text and
        // chevron. A long city or subtitle is therefore cut with an ellipsis and never pushes the
        // chevron off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = server.city,
                style = VpnTypography.rowTitle,
                color = VpnColors.TextPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The flag glyph sits on a 16dp circle tinted per country. The 9sp font size keeps
                // the glyph inside the circle.
                Box(
                    modifier =
                        Modifier
                            .size(16.dp)
                            .clip(CircleShape)
                            .background(VpnStatusTokens.flagColor(server.country)),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = VpnStatusTokens.countryFlag(server.country),
                        fontSize = 9.sp,
                    )
                }
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "$countryName · ${server.protocolDisplayName}",
                    style = VpnTypography.rowSubtitle,
                    color = VpnColors.TextSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // The badge and its 4dp spacer are both inside the condition. Without the badge there is
        // no extra gap before the ping text.
        if (isFastest) {
            Box(
                modifier =
                    Modifier
                        .background(VpnColors.PrimarySoft, RoundedCornerShape(4.dp))
                        .padding(horizontal = 6.dp, vertical = 1.dp),
            ) {
                Text(
                    text = "FASTEST",
                    style =
                        VpnTypography.rowSubtitle.copy(
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.5.sp,
                        ),
                    color = VpnColors.Primary,
                )
            }
            Spacer(Modifier.width(4.dp))
        }
        // A null pingMs shows an em dash. For example, a pingMs of 42 becomes "42ms", giving a
        // line such as "42ms · <relative time>".
        val pingText = server.pingMs?.let { "${it}ms" } ?: "—"
        val timeText = VpnStatusTokens.formatRelativeTime(server.lastConnectedMs)
        // This text has no ellipsis overflow and sits outside the weighted column. It keeps its
        // full width, and the weighted column shrinks instead.
        Text(
            text = "$pingText · $timeText",
            style = VpnTypography.rowSubtitle,
            color = VpnColors.TextSecondary,
            maxLines = 1,
        )
        Spacer(Modifier.width(4.dp))
        // The chevron is decorative and has a null contentDescription. Accessibility services get
        // the action from the row's onClickLabel in FreeCardNavigableRow.
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = null,
            tint = VpnColors.TextSecondary,
            modifier = Modifier.size(18.dp),
        )
    }
}

/** Free-tier card row showing the multi-hop route. */
@Composable
internal fun FreeCardRouteRow(
    route: MultiHopTarget,
    onOpenRoutes: () -> Unit,
) {
    // The exit country is listed first in the title. The subtitle follows the same order, with A
    // being the exit city and B the entry city.
    val exitName = rememberLocalizedCountryOnly(route.exitCountry)
    val entryName = rememberLocalizedCountryOnly(route.entryCountry)

    FreeCardNavigableRow(onOpenRoutes) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "$exitName → $entryName",
                style = VpnTypography.rowTitle,
                color = VpnColors.TextPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // Neither label has a weight. They sit side by side at natural width with a fixed 12dp
            // gap between them.
            Row {
                Text(
                    text = "A: ${route.exitCity}",
                    style = VpnTypography.rowSubtitle,
                    color = VpnColors.TextSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    text = "B: ${route.entryCity}",
                    style = VpnTypography.rowSubtitle,
                    color = VpnColors.TextSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // This label is a literal string. The row's accessibility click label comes from the
        // servers_change string resource.
        Text(
            text = "Change",
            style = VpnTypography.rowSubtitle.copy(fontWeight = FontWeight.SemiBold),
            color = VpnColors.Primary,
        )
        Spacer(Modifier.width(4.dp))
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = null,
            tint = VpnColors.TextSecondary,
            modifier = Modifier.size(18.dp),
        )
    }
}

/**
 * Shared clickable row shell for the free-tier cards. Drives the press-scale,
 * focus ring and click target; callers only supply the row content.
 */
@Composable
private fun FreeCardNavigableRow(
    onOpenCountries: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    // The source is remembered so it survives recomposition. The same instance is passed to both
    // pressScale and clickable, so the scale reacts to the press interactions that clickable
    // emits.
    val interactionSource = remember { MutableInteractionSource() }
    // pressScale and tvFocusRing come before clickable, so they wrap the whole touch target.
    // heightIn comes before padding, so the minimum height counts the 6dp vertical padding. The
    // callback is named for countries, but FreeCardRouteRow also passes its route handler through
    // it.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .pressScale(interactionSource = interactionSource)
                .tvFocusRing(shape = FreeCardRowShape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    role = Role.Button,
                    onClickLabel = stringResource(Res.string.servers_change),
                    onClick = onOpenCountries,
                ).heightIn(min = FreeCardRowMinHeight)
                .padding(horizontal = VpnSpacing.lg, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        content = content,
    )
}
