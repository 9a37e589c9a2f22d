package com.brivofen.ui.devices

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.brivofen.core.error.AppError
import com.brivofen.core.error.DeviceLimitDevice
import com.brivofen.core.util.formatRelativeIsoUtc
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.app_cancel
import com.brivofen.ui.resources.app_remove
import com.brivofen.ui.resources.devices_limit_no_list_hint
import com.brivofen.ui.resources.devices_limit_select_to_remove
import com.brivofen.ui.resources.devices_limit_title

import org.jetbrains.compose.resources.stringResource

/**
 * Modal shown when the user is already at [AppError.Vpn.DeviceLimitExceeded.max]
 * registered devices.
 *
 * Lets the user pick which existing device to remove. Pure UI — the caller
 * owns the [onConfirm] callback, which receives the selected device id. The
 * dialog only tracks which row is currently selected.
 *
 * When [AppError.Vpn.DeviceLimitExceeded.devices] is empty we fall back to a
 * non-interactive informational body and the confirm button stays disabled.
 * The applied / dismissed semantics are owned by the caller via
 * [onConfirm] / [onDismiss].
 */
@Composable
fun LimitExceededDialog(
    error: AppError.Vpn.DeviceLimitExceeded,
    onConfirm: (cleanupDeviceId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Default selection: prefer the first device in the list so the
    // primary CTA is enabled out-of-the-box. When the list is empty we
    // leave this empty and the CTA below stays disabled.
    //
    // `rememberSaveable(cleanupToken)` keeps the user's pick stable
    // across configuration changes and re-seeds (to a fresh list's
    // first device) whenever the token changes.
    var selectedId by rememberSaveable(error.cleanupToken) {
        // The state stays a non-null String so rememberSaveable can store it across configuration
        // changes. An empty list leaves no device id to seed from.
        mutableStateOf(error.devices.firstOrNull()?.deviceId.orEmpty())
    }
    // Keyed on both inputs so the enabled state is recomputed whenever the list or the pick
    // changes.
    val canConfirm = remember(error.devices, selectedId) {
        // This checks that the id is in the current list, not just that something is selected. If
        // the devices change while cleanupToken stays the same, the saved pick may no longer match
        // any row, and confirm then stays disabled. With an empty list, any() is always false.
        error.devices.any { it.deviceId == selectedId }
    }

    // Back press and taps outside the dialog take the same onDismiss path as the Cancel button, so
    // the caller sees no difference between them.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                stringResource(
                    Res.string.devices_limit_title,
                    error.current,
                    error.max,
                ),
            )
        },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(Res.string.devices_limit_select_to_remove),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(VpnSpacing.sm))
                if (error.devices.isEmpty()) {
                    // No device list to pick from: show the informational
                    // hint so the dialog still has a body — picking is
                    // impossible without rows, so the CTA stays disabled.
                    Text(
                        text = stringResource(Res.string.devices_limit_no_list_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // The height is capped at DEVICE_LIST_MAX_HEIGHT so a long list scrolls inside
                    // the dialog instead of stretching it.
                    LazyColumn(
                        modifier = Modifier.heightIn(max = DEVICE_LIST_MAX_HEIGHT.dp),
                        verticalArrangement = Arrangement.spacedBy(VpnSpacing.xs),
                    ) {
                        // Keying rows by deviceId keeps each row's state, including its tint
                        // animation, attached to the right device when the list reorders.
                        // LazyColumn requires unique keys, so duplicate deviceIds would fail here,
                        // and they would also highlight several rows at once.
                        items(error.devices, key = { it.deviceId }) { device ->
                            DeviceRow(
                                device = device,
                                isSelected = selectedId == device.deviceId,
                                onSelected = { selectedId = device.deviceId },
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(selectedId) },
                enabled = canConfirm,
            ) {
                Text(stringResource(Res.string.app_remove))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.app_cancel))
            }
        },
    )
}

@Composable
private fun DeviceRow(
    device: DeviceLimitDevice,
    isSelected: Boolean,
    onSelected: () -> Unit,
) {
    // The reduced-motion setting is read here and passed to fadeSpec for the tint animation.
    val reduced = LocalReducedMotion.current
    // Subtle container-tint emphasis on the selected row. `Transparent` is
    // a valid animation target — Compose interpolates to/from it so the
    // highlight fades in and out.
    val bgColor by animateColorAsState(
        targetValue = if (isSelected) {
            // A light primary tint of alpha 0.10 marks the selection without hiding the row text.
            MaterialTheme.colorScheme.primary.copy(alpha = SELECTED_TINT_ALPHA)
        } else {
            Color.Transparent
        },
        animationSpec = fadeSpec(durationMs = 140, reduced = reduced, easing = AnimationConstants.Easings.tint),
        label = "limit_row_tint",
    )
    // Whole row is tappable so the user can hit the name, not just the
    // radio reticle. The radio remains for visual clarity + a11y.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(bgColor, VpnRadius.unifiedShape)
            .selectable(selected = isSelected, onClick = onSelected),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = isSelected,
            onClick = null, // gesture handled by Row.selectable for tap targets.
        )
        Spacer(Modifier.width(VpnSpacing.sm))
        // weight(1f) gives the text whatever width the radio and spacer leave, so long names get
        // an ellipsis instead of pushing the row wider than the dialog.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 0.dp, vertical = VpnSpacing.xs),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Fallback order is name, then OS, then the start of the id. For example, a blank name
            // and OS with id "abcdef0123456789" shows "abcdef01". take() returns the whole id when
            // it is shorter than the limit.
            val title = device.deviceName.ifBlank {
                device.deviceOs.ifBlank { device.deviceId.take(DEVICE_ID_FALLBACK_LEN) }
            }
            Text(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                // One-line pin so list rows keep a uniform height.
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            // Relative last-seen date, formatted from the ISO timestamp.
            // When formatting yields null the subtitle is omitted entirely.
            val relative = formatRelativeIsoUtc(device.lastSeenAtIso)
            if (relative != null) {
                Text(
                    text = relative,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Maximum height (dp) of the device list; beyond this the LazyColumn scrolls. */
private const val DEVICE_LIST_MAX_HEIGHT = 320

/** Length used when both `deviceName` and `deviceOs` are blank. */
private const val DEVICE_ID_FALLBACK_LEN = 8

/** Container-color alpha for the selected row. */
private const val SELECTED_TINT_ALPHA = 0.10f
