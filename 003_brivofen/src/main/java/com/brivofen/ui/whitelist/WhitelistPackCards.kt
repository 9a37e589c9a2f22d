/*
 * Draws the whitelist pack picker as one rounded tile of radio-style rows, and chooses a default
 * pack. WhitelistPackOptions lays the packs out as a single selectable group with dividers between
 * them, and hands each row a callback bound to that pack's id. WhitelistPackRow builds a title, a
 * subtitle and a price from the pack and the optional reset end time. The caller owns the
 * selection: rows only report clicks, and a row is ticked when its id equals selectedPackId.
 * defaultWhitelistPack can supply the first value of that id.
 */
package com.brivofen.ui.whitelist

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import com.brivofen.data.billing.whitelist.WhitelistPack
import com.brivofen.data.billing.whitelist.WhitelistPackKind
import com.brivofen.ui.components.SettingsDivider
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.tick01
import com.brivofen.ui.products.formatMinorAmount
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.whitelist_pack_never_expires
import com.brivofen.ui.resources.whitelist_pack_reset_title
import com.brivofen.ui.resources.whitelist_pack_reset_until
import com.brivofen.ui.resources.whitelist_pack_reset_until_plain
import com.brivofen.ui.resources.whitelist_pack_savings
import com.brivofen.ui.resources.whitelist_pack_size_title
import org.jetbrains.compose.resources.stringResource

/**
 * Joins the "gives" text and the optional savings label into the single subtitle line.
 */
private const val SUBTITLE_SEPARATOR = " · "

/**
 * Replaces the plain spaces inside the savings label, so that label never wraps at its own spaces.
 */
private const val NO_BREAK_SPACE = '\u00A0'

/**
 * The smallest regular pack by size, or the first pack when there is no regular one.
 */
fun defaultWhitelistPack(packs: List<WhitelistPack>): WhitelistPack? =
    packs
        .filter { it.kind == WhitelistPackKind.PACK }
        .minByOrNull { it.bytes }
        ?: packs.firstOrNull()

/**
 * The pack picker: a radio group of the given packs, shown in the order they are passed in.
 */
@Composable
fun WhitelistPackOptions(
    packs: List<WhitelistPack>,
    selectedPackId: String?,
    resetEndsAtEpochSeconds: Long?,
    onSelect: (packId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same shape drives clip, background and rim, so all three outlines match; clipping comes
    // before background so the fill takes the rounded corners.
    val shape = MaterialTheme.shapes.medium
    // selectableGroup marks the column as one radio group for accessibility services.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shape)
                .background(vpnColors().surfaceVariant)
                .tileRim(shape)
                .selectableGroup(),
    ) {
        // Dividers go only before rows after the first, so three packs get two dividers; an empty
        // list leaves an empty tile.
        packs.forEachIndexed { index, pack ->
            if (index > 0) SettingsDivider()
            // The remember keys, onSelect and pack, keep the same bound lambda across
            // recompositions until either key changes. If selectedPackId is null or matches no id,
            // no row is ticked.
            WhitelistPackRow(
                pack = pack,
                selected = pack.id == selectedPackId,
                resetEndsAtEpochSeconds = resetEndsAtEpochSeconds,
                onSelect = remember(onSelect, pack) { { onSelect(pack.id) } },
            )
        }
    }
}

@Composable
private fun WhitelistPackRow(
    pack: WhitelistPack,
    selected: Boolean,
    resetEndsAtEpochSeconds: Long?,
    onSelect: () -> Unit,
) {
    val colors = vpnColors()
    // The size text is needed either way: regular packs show it in the title, and reset packs show
    // it in the subtitle.
    val size = siSizeText(siSize(pack.bytes))
    val isReset = pack.kind == WhitelistPackKind.RESET

    val title = if (isReset) {
        stringResource(Res.string.whitelist_pack_reset_title)
    } else {
        stringResource(Res.string.whitelist_pack_size_title, size)
    }

    // A regular pack never expires. A reset with a known end time shows the size and the end date.
    // A reset without an end time falls back to the plain size text.
    val gives = when {
        !isReset -> stringResource(Res.string.whitelist_pack_never_expires)
        resetEndsAtEpochSeconds != null ->
            stringResource(
                Res.string.whitelist_pack_reset_until,
                size,
                rememberResetDate(resetEndsAtEpochSeconds),
            )
        else -> stringResource(Res.string.whitelist_pack_reset_until_plain, size)
    }
    // Only a positive percent yields a label. For example, 15 adds the savings label after the
    // separator, while 0 gives null, which listOfNotNull drops, leaving only the gives text.
    val saving = pack.savingsPercent
        .takeIf { it > 0 }
        ?.let { stringResource(Res.string.whitelist_pack_savings, it).replace(' ', NO_BREAK_SPACE) }

    // The whole padded row is the click target and reports itself as a radio button, so a tap
    // anywhere selects the pack.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .selectable(
                    selected = selected,
                    role = Role.RadioButton,
                    onClick = onSelect,
                )
                .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.md),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pack size takes the headline; the price sits on the trailing edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.xxs),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                color = colors.textPrimary,
            )
            // The separator appears only when a savings label exists; otherwise the subtitle is
            // the gives text alone.
            Text(
                text = listOfNotNull(gives, saving).joinToString(SUBTITLE_SEPARATOR),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.textSecondary,
            )
        }

        // The price is formatted from its minor-unit amount and currency; it is bolded together
        // with the title when the row is selected.
        Text(
            text = formatMinorAmount(pack.price.currency, pack.price.amountMinor),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = colors.textPrimary,
        )

        // The tick marks the selected row; the box keeps its slot when nothing is shown.
        Box(
            modifier = Modifier.size(VpnIconSize.md),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                // The description is null because the selectable modifier already exposes the
                // selected state, so the tick is decorative.
                Icon(
                    imageVector = HugeIcons.tick01,
                    contentDescription = null,
                    modifier = Modifier.size(VpnIconSize.md),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }
    }
}
