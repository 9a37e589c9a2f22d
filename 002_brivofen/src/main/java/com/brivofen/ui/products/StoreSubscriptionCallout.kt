package com.brivofen.ui.products

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.ui.components.SettingsAlertCallout
import com.brivofen.ui.components.SettingsInfoCallout
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.play_sub_manage_cta
import com.brivofen.ui.resources.play_sub_manage_on_phone
import com.brivofen.ui.resources.play_sub_managed_elsewhere
import com.brivofen.ui.resources.play_sub_on_hold
import com.brivofen.ui.resources.play_sub_open_play

import kotlinx.coroutines.flow.MutableStateFlow

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * The Google Play subscription callout: the status text, then either a button that runs
 * [onManage] labelled [actionLabel], or a line telling the user where the subscription is managed.
 */
@Composable
fun StoreSubscriptionCallout(
    status: StoreStatus,
    management: StoreManagement,
    /** Null where there is nothing to open; the management line stands in. */
    onManage: (() -> Unit)?,
    modifier: Modifier = Modifier,
    /** The button's label. */
    actionLabel: StringResource = Res.string.play_sub_manage_cta,
) {
    Column(modifier = modifier) {
        val text = storeStatusText(status)
        // The alert flag picks the callout style; the text is the same either way.
        if (status.alert) SettingsAlertCallout(text) else SettingsInfoCallout(text)
        if (onManage != null) {
            VpnButton(
                text = stringResource(actionLabel),
                onClick = onManage,
                modifier = Modifier.padding(top = VpnSpacing.sm),
                style = VpnButtonStyle.Subdued,
                size = VpnButtonSize.Sm,
            )
        } else {
            Text(
                text = storeManagementText(management),
                modifier = Modifier.padding(top = VpnSpacing.sm),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The user's store subscription when it needs a callout: [StoreHeld.Row] when the snapshot's
 * subscription carries a store record, [StoreHeld.Suspended] when there is a snapshot, the store
 * reports the purchase suspended and premium is not active, otherwise null.
 */
@Composable
fun rememberStoreHeld(): StoreHeld? {
    val graph = LocalUiGraph.current
    val snapshot by graph.billingRepository.subscription.collectAsStateWithLifecycle()
    // Remembered per graph so the fallback flow keeps one instance across recompositions; a new
    // one each time would restart collection. With no store billing, suspended stays false and
    // Suspended is never returned.
    val suspendedFlow = remember(graph) {
        graph.storeBilling?.suspendedSubscription ?: MutableStateFlow(false)
    }
    val suspended by suspendedFlow.collectAsStateWithLifecycle()
    val row = snapshot?.info?.subscription
    return when {
        // A store record takes precedence over the suspended flag, so a row is shown even when the
        // store also reports a suspension.
        row?.store != null -> StoreHeld.Row(row)
        // No snapshot yet means no callout, and an active premium hides the suspended callout.
        snapshot != null && suspended && row?.isPremiumActive() != true -> StoreHeld.Suspended
        else -> null
    }
}

/** The callout for a [StoreHeld] result, with the store's management action where it can be opened. */
@Composable
fun StoreManagedOffer(
    held: StoreHeld,
    modifier: Modifier = Modifier,
) {
    val management = currentStoreManagement()
    // Only a Play link can be opened from here; otherwise the callout renders no button and the
    // management line stands in.
    val storeBilling = LocalUiGraph.current.storeBilling?.takeIf { management == StoreManagement.PlayLink }
    when (held) {
        is StoreHeld.Row -> {
            // The row is read again here; without a store record this emits nothing rather than an
            // empty callout.
            val store = held.row.store ?: return
            val status = storeStatusOf(held.row, store)
            // Keyed on billing and store so the click lambda keeps its identity until either
            // changes.
            val onManage = storeBilling?.let { billing ->
                remember(billing, store) { { billing.openSubscriptionCenter(store.manageUrl) } }
            }
            StoreSubscriptionCallout(
                status = status,
                management = management,
                onManage = onManage,
                modifier = modifier,
            )
        }

        StoreHeld.Suspended -> {
            // No row to date; the date-less fallback, opening the subscription center without a link.
            val onManage = storeBilling?.let { billing ->
                remember(billing) { { billing.openSubscriptionCenter(null) } }
            }
            StoreSubscriptionCallout(
                status = StoreStatus(Res.string.play_sub_on_hold, alert = true),
                management = management,
                onManage = onManage,
                modifier = modifier,
                actionLabel = Res.string.play_sub_open_play,
            )
        }
    }
}

/** The status text, formatted with the local date when the status carries one. */
@Composable
fun storeStatusText(status: StoreStatus): String {
    val epoch = status.dateEpochSeconds
    return if (epoch != null) {
        // The date is the single format argument, so a status carrying a date needs a text with
        // one placeholder.
        stringResource(status.text, rememberLocalDate(epoch))
    } else {
        stringResource(status.text)
    }
}

@Composable
fun storeManagementText(management: StoreManagement): String = stringResource(
    if (management == StoreManagement.OnPhone) {
        Res.string.play_sub_manage_on_phone
    } else {
        Res.string.play_sub_managed_elsewhere
    },
)
