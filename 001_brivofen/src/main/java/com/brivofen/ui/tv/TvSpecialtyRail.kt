/*
 * Draws a horizontally scrolling TV rail that begins with a fixed card opening the multi-hop
 * screen, followed by the first recommended multi-hop routes from the multi-hop view model.
 * TvSpecialtyRail reads the view model state, trims the list and turns a preset click into
 * selecting that pair and then connecting through the session gate. TvSpecialtyRailContent takes
 * only plain data and callbacks, and lays out the cards. Both card kinds are built on TvTile, with
 * a main row on top and a right-aligned row below it.
 */
package com.brivofen.ui.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.data.multihop.RecommendedMultiHopPair
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.Exchange01
import com.brivofen.ui.icons.Flash
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.multihop.multiHopViewModel
import com.brivofen.ui.multihop.components.MultiHopFlagsPair
import com.brivofen.ui.platform.rememberVpnSessionGate
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.multihop_title
import com.brivofen.ui.resources.multihop_via_short
import com.brivofen.ui.servers.components.PingBadge

import org.jetbrains.compose.resources.stringResource

@Composable
fun TvSpecialtyRail(onOpenSpecialty: () -> Unit, modifier: Modifier = Modifier) {
  val viewModel = multiHopViewModel()
  // Collection follows the lifecycle, so the rail recomposes from the latest uiState only while it
  // is at least started.
  val uiState by viewModel.uiState.collectAsStateWithLifecycle()
  val sessionGate = rememberVpnSessionGate()
  // The pair is selected before the gate is asked, and connect runs only inside the ensurePrepared
  // callback, so the connection is made after the gate has done whatever preparing it needs.
  TvSpecialtyRailContent(
    recommended = uiState.recommended.take(RECOMMENDED_PRESET_COUNT),
    onOpenSpecialty = onOpenSpecialty,
    onPresetClick = { pair ->
      viewModel.selectRecommendedPair(pair)
      sessionGate.ensurePrepared { viewModel.connect() }
    },
    modifier = modifier,
  )
}

@Composable
internal fun TvSpecialtyRailContent(
  recommended: List<RecommendedMultiHopPair>,
  onOpenSpecialty: () -> Unit,
  onPresetClick: (RecommendedMultiHopPair) -> Unit,
  modifier: Modifier = Modifier,
) {
  // focusGroup groups the cards for D-pad focus, so focus moving into the rail is handled as one
  // group instead of item by item.
  LazyRow(
    modifier = modifier.fillMaxWidth().focusGroup(),
    contentPadding = PaddingValues(horizontal = VpnScreenPadding.horizontal()),
    horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
  ) {
    // The fixed string key keeps this card's identity stable, and its text cannot match the route
    // keys below, which all start with "specialty_route_".
    item(key = "specialty_double_vpn") {
      TvSpecialtyCard(
        title = stringResource(Res.string.multihop_title),
        onClick = onOpenSpecialty,
      )
    }
    // Keys are built from the entry and exit countries, and LazyRow needs unique keys, so an entry
    // and exit pair can appear at most once in recommended. The first item is flagged as fastest,
    // and nothing here sorts the list, so that label depends on the order of uiState.recommended.
    itemsIndexed(
      items = recommended,
      key = { _, pair -> "specialty_route_${pair.entryCountry}-${pair.exitCountry}" },
    ) { index, pair ->
      TvMultiHopPresetCard(
        pair = pair,
        isFastest = index == 0,
        onClick = { onPresetClick(pair) },
      )
    }
  }
}

/**
 * The exit country is the headline and the entry country goes into the "via" subtitle, because the
 * exit is where traffic leaves.
 */
@Composable
internal fun TvMultiHopPresetCard(
  pair: RecommendedMultiHopPair,
  isFastest: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = vpnColors()
  val entryName = rememberLocalizedCountryOnly(pair.entryCountry)
  val exitName = rememberLocalizedCountryOnly(pair.exitCountry)

  TvTile(onClick = onClick, modifier = modifier) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      MultiHopFlagsPair(pair.entryCountry, pair.exitCountry)
      Spacer(Modifier.width(VpnSpacing.md))
      Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Only the card at index 0 gets the flash icon and its spacer, so the other cards' names
          // begin right beside the flags.
          if (isFastest) {
            Icon(
              imageVector = HugeIcons.Flash,
              contentDescription = null,
              modifier = Modifier.size(FastestIconSize),
              tint = colors.accentInk,
            )
            Spacer(Modifier.width(VpnSpacing.xs))
          }
          Text(
            text = exitName,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
        Spacer(Modifier.height(VpnSpacing.xxs))
        Text(
          text = stringResource(Res.string.multihop_via_short, entryName),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
    // The latency badge sits in its own full-width row with End arrangement, which puts it in the
    // tile's bottom-right corner.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
      PingBadge(pair.estimatedLatencyMs, Modifier, true)
    }
  }
}

@Composable
private fun TvSpecialtyCard(
  title: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val colors = vpnColors()

  TvTile(onClick = onClick, modifier = modifier) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // The icon sits on a 36 dp rounded square filled with the accent colour at 12% opacity,
      // which gives a faint tint behind the accent-ink icon.
      Box(
        modifier =
          Modifier.size(SpecialtyIconBadgeSize)
            .clip(VpnRadius.unifiedShape)
            .background(colors.accent.copy(alpha = SPECIALTY_BADGE_ALPHA)),
        contentAlignment = Alignment.Center,
      ) {
        Icon(
          imageVector = HugeIcons.Exchange01,
          contentDescription = null,
          modifier = Modifier.size(VpnIconSize.sm),
          tint = colors.accentInk,
        )
      }
      Spacer(Modifier.width(VpnSpacing.md))
      Text(
        text = title,
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Normal,
        style = MaterialTheme.typography.titleMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
      Icon(
        imageVector = HugeIcons.ArrowRight01,
        contentDescription = null,
        modifier = Modifier.size(VpnIconSize.md),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}

private val SpecialtyIconBadgeSize = 36.dp

/**
 * As an example, an accent with full alpha 1.0 becomes 0.12 through copy(alpha = ...), while its
 * RGB values stay unchanged.
 */
private const val SPECIALTY_BADGE_ALPHA = 0.12f

/**
 * Smaller than the standard icon sizes, so the flash icon fits inline beside bodyLarge text.
 */
private val FastestIconSize = 14.dp

// Number of recommended routes shown as presets in the rail.
private const val RECOMMENDED_PRESET_COUNT = 2
