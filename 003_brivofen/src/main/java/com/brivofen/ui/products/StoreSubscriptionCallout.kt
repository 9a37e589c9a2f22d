/*
 * Decides whether a store-managed subscription should be shown and renders its callout.
 * rememberStoreHeld combines the billing repository's subscription snapshot with the store
 * billing's suspended flag into a StoreHeld. StoreManagedOffer turns that into a StoreStatus and a
 * StoreCalloutAction through storeCalloutAction. StoreSubscriptionCallout then draws the headline
 * with storeStatusText, followed by either action buttons or a note from storeManagementText. Each
 * button click runs its StoreCallAction against the StoreBilling instance that was captured when
 * the action was built.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.ui.components.SettingsAlertCallout
import com.brivofen.ui.components.SettingsInfoCallout
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.play_sub_on_hold
import com.brivofen.ui.resources.play_sub_open_play

import kotlinx.coroutines.flow.MutableStateFlow

import org.jetbrains.compose.resources.stringResource

/**
 * The [StoreStatus] headline in a status callout -- [SettingsAlertCallout] when [StoreStatus.alert]
 * is set, [SettingsInfoCallout] otherwise -- followed by how the subscription is managed: a row of
 * subdued [VpnButton]s for the actions this device can open ([StoreCalloutAction.Buttons]), or an
 * informational note when it cannot be opened here ([StoreCalloutAction.Note]).
 *
 * @param status the headline and tone.
 * @param action how the entitlement is managed here, from [storeCalloutAction].
 */
@Composable
fun StoreSubscriptionCallout(
    status: StoreStatus,
    action: StoreCalloutAction,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        val text = storeStatusText(status)
        // The text is the same in both branches; only the callout tone changes, and it is chosen
        // by status.alert alone.
        if (status.alert) SettingsAlertCallout(text) else SettingsInfoCallout(text)
        when (action) {
            is StoreCalloutAction.Buttons ->
                FlowRow(
                    modifier = Modifier.padding(top = VpnSpacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
                    verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
                ) {
                    // Buttons appear in list order, so a payment action is always drawn before the
                    // manage action.
                    action.buttons.forEach { button ->
                        VpnButton(
                            text = stringResource(button.label),
                            onClick = button.onClick,
                            style = VpnButtonStyle.Subdued,
                            size = VpnButtonSize.Sm,
                        )
                    }
                }
            is StoreCalloutAction.Note ->
                Text(
                    text = storeManagementText(action.management, action.provider),
                    modifier = Modifier.padding(top = VpnSpacing.sm),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
        }
    }
}

/**
 * How a store-managed subscription gets handled here: buttons for the given actions when [billing]
 * is available and the store can be linked ([StoreManagement.StoreLink]), otherwise an
 * informational note. [payment], when present, comes before [manage].
 */
internal fun storeCalloutAction(
    management: StoreManagement,
    provider: StoreProvider,
    billing: StoreBilling?,
    manage: StoreCallAction,
    payment: StoreCallAction? = null,
): StoreCalloutAction =
    if (billing != null && management == StoreManagement.StoreLink)
        /**
         * The list from listOfNotNull always includes manage, so there is at least one button.
         * With no payment there is one button; with a payment there are two, payment first.
         */
        StoreCalloutAction.Buttons(
            listOfNotNull(payment, manage).map { call ->
                CalloutButton(call.label) {
                    // billing is a non-null parameter at this point, smart-cast by the enclosing
                    // check, so every click reuses that same instance.
                    call.run(billing)
                }
            }
        )
    else StoreCalloutAction.Note(management = management, provider = provider)

/**
 * The last subscription snapshot plus the held "on hold" signal of the store billing.
 * [StoreHeld.Row] when a store-managed row is present; [StoreHeld.Suspended] when a snapshot exists,
 * a subscription is held and the row does not read premium; `null` otherwise.
 *
 * A row that still reads premium is never overridden by the held signal.
 */
@Composable
internal fun rememberStoreHeld(): StoreHeld? {
    val graph = LocalUiGraph.current
    // Collection stops while the lifecycle is below started, so the snapshot can lag until the
    // screen resumes.
    val snapshot by graph.billingRepository.subscription.collectAsStateWithLifecycle()
    // The flow is remembered per graph. Without it, a new fallback MutableStateFlow would be
    // created on every recomposition and collection would restart each time. When storeBilling is
    // null, suspended is always false.
    val suspended by
        remember(graph) { graph.storeBilling?.suspendedSubscription ?: MutableStateFlow(false) }
            .collectAsStateWithLifecycle()
    val row = snapshot?.info?.subscription
    return when {
        // A row with a store takes precedence even when suspended is true.
        row?.store != null -> StoreHeld.Row(row)
        // For example, a snapshot with suspended true and no row gives Suspended. A row without a
        // store whose premium is active gives null. No snapshot at all always gives null.
        snapshot != null && suspended && row?.isPremiumActive() != true -> StoreHeld.Suspended
        else -> null
    }
}

/**
 * Status callout + store-level management for a held store subscription:
 *  - A [StoreHeld.Row] drives the shared [StoreSubscriptionCallout] with the row's store status and
 *    its manage and payment actions ([storeCalloutAction]).
 *  - [StoreHeld.Suspended] shows an on-hold alert with an action that opens the store's
 *    subscription center.
 */
@Composable
internal fun StoreManagedOffer(held: StoreHeld, modifier: Modifier = Modifier) {
    when (held) {
        is StoreHeld.Row -> {
            // If the row has no store by the time this renders, the composable returns early and
            // draws nothing.
            val store = held.row.store ?: return
            StoreSubscriptionCallout(
                status = storeStatusOf(held.row, store),
                action =
                    storeCalloutAction(
                        management = currentStoreManagement(store.provider),
                        provider = store.provider,
                        billing = LocalUiGraph.current.storeBilling,
                        manage = storeCallActionOf(store),
                        payment = storePaymentActionOf(store),
                    ),
                modifier = modifier,
            )
        }
        // The suspended case always assumes Google Play. It offers no payment action, so at most
        // one button appears. When storeBilling is null, or the current management is not
        // StoreLink, a note is shown instead.
        StoreHeld.Suspended ->
            StoreSubscriptionCallout(
                status =
                    StoreStatus(text = Res.string.play_sub_on_hold, alert = true),
                action =
                    storeCalloutAction(
                        management = currentStoreManagement(StoreProvider.GOOGLE_PLAY),
                        provider = StoreProvider.GOOGLE_PLAY,
                        billing = LocalUiGraph.current.storeBilling,
                        manage =
                            StoreCallAction(Res.string.play_sub_open_play) { billing ->
                                billing.openSubscriptionCenter(null)
                            },
                    ),
                modifier = modifier,
            )
    }
}

/**
 * The [StoreStatus] headline, with its date ([StoreStatus.dateEpochSeconds]) formatted by
 * [rememberLocalDate] when present.
 */
@Composable
internal fun storeStatusText(status: StoreStatus): String {
    val epoch = status.dateEpochSeconds
    return if (epoch != null) {
        // The formatted date is passed as a format argument, so the resource for a dated status
        // needs a matching placeholder.
        stringResource(status.text, rememberLocalDate(epoch))
    } else {
        stringResource(status.text)
    }
}

/**
 * The note shown when a store-managed subscription can't be managed here: the provider's copy
 * ([copy]) for managing on another device when [management] is [StoreManagement.OnPhone],
 * otherwise its managed-elsewhere copy.
 */
@Composable
internal fun storeManagementText(management: StoreManagement, provider: StoreProvider): String {
    val copy = provider.copy
    // Any other value, including StoreLink when billing is null, falls through to the
    // managed-elsewhere copy.
    return if (management == StoreManagement.OnPhone) {
        stringResource(copy.manageOnOtherDevice)
    } else {
        stringResource(copy.managedElsewhere)
    }
}
