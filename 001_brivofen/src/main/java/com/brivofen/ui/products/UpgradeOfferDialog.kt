/*
 * Shows an upsell dialog for a gated action, picking one of two layouts from the
 * LocalUsesSideNavigation composition local. With side navigation, the content goes into
 * PromotionDialog as a scrollable column with a wrapping button row and a corner close button.
 * Otherwise HandheldUpgradeOffer builds a Material AlertDialog from the same inputs. In both
 * layouts the dismiss controls call onDismiss, and a plans button that calls onViewPlans appears
 * only when onViewPlans is not null.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import com.brivofen.ui.designsystem.LocalUsesSideNavigation
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.rememberTvInitialFocus
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.error_action_dismiss
import com.brivofen.ui.resources.servers_view_plans
import org.jetbrains.compose.resources.stringResource

/**
 * Upsell dialog for gated actions. Shows a promotion panel when side navigation
 * is in use, otherwise a regular alert dialog.
 */
@Composable
fun UpgradeOfferDialog(
    title: String,
    message: String,
    icon: @Composable () -> Unit,
    onDismiss: () -> Unit,
    onViewPlans: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The local is read during composition, so if its value changes, the dialog recomposes into
    // the other layout.
    if (LocalUsesSideNavigation.current) {
        PromotionDialog(onDismiss = onDismiss, modifier = modifier) {
            // Modifier order matters here: the top padding sits outside verticalScroll and stays
            // fixed, while the horizontal padding comes after it and applies to the scrolled
            // content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = VpnSpacing.xxxl + VpnSpacing.xxl)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = VpnSpacing.xxl),
            ) {
                icon()
                Spacer(Modifier.height(VpnSpacing.lg))
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(VpnSpacing.sm))
                Text(
                    message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(VpnSpacing.xxl))
                // FlowRow moves the buttons onto a new line when they do not fit side by side, and
                // Alignment.End in spacedBy keeps each line right-aligned.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm, Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
                ) {
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(Res.string.error_action_dismiss))
                    }
                    // When onViewPlans is null, only the dismiss text button remains in the row.
                    if (onViewPlans != null) {
                        VpnButton(
                            text = stringResource(Res.string.servers_view_plans),
                            onClick = onViewPlans,
                            size = VpnButtonSize.Sm,
                        )
                    }
                }
                Spacer(Modifier.height(VpnSpacing.xxl))
            }
            // This close button gives the panel a second route to onDismiss, pinned to the top-end
            // corner independently of the scrolled column.
            PromotionCloseButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd), true)
        }
    } else {
        HandheldUpgradeOffer(title, message, icon, onDismiss, onViewPlans, modifier)
    }
}

/**
 * Used when side navigation is off. It maps the same inputs onto AlertDialog's confirm and dismiss
 * slots, so the button count depends on onViewPlans.
 */
@Composable
private fun HandheldUpgradeOffer(
    title: String,
    message: String,
    icon: @Composable () -> Unit,
    onDismiss: () -> Unit,
    onViewPlans: (() -> Unit)?,
    modifier: Modifier,
) {
    // Tapping outside the dialog or pressing back calls onDismissRequest, so these cases also go
    // to onDismiss. The confirm button requests initial focus through rememberTvInitialFocus.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = icon,
        title = {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        },
        text = {
            Text(
                message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
        confirmButton = {
            TextButton(
                onClick = onViewPlans ?: onDismiss,
                modifier = Modifier
                    .focusRequester(rememberTvInitialFocus())
                    .tvFocusRing(VpnRadius.pillShape),
            ) {
                // The label follows the click target chosen by the elvis above. With onViewPlans
                // null, the button reads as dismiss and calls onDismiss. Otherwise it reads as
                // view plans and calls onViewPlans.
                Text(
                    stringResource(
                        if (onViewPlans != null) Res.string.servers_view_plans
                        else Res.string.error_action_dismiss,
                    ),
                )
            }
        },
        dismissButton = if (onViewPlans != null) {
            {
                // This separate dismiss button exists only when the confirm button opens plans.
                // Passing null otherwise stops the dialog from showing two dismiss buttons.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.tvFocusRing(VpnRadius.pillShape),
                ) { Text(stringResource(Res.string.error_action_dismiss)) }
            }
        } else null,
        modifier = modifier,
    )
}
