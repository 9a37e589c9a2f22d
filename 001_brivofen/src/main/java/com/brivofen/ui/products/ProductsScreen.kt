/*
 * Renders the products tab: a billing model and an actions object are built from the billing and
 * devices view models plus the caller's hooks, then drive a lazy catalog. The paywall is an
 * overlay toggled by a saveable flag that the actions object sets. The paywall appears only while
 * that flag is set and the billing model reports checkout as enabled. The catalog puts a plus tile
 * first, then the subscription overview items, and pads the list so its end clears the navigation
 * dock.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.brivofen.ui.components.ScreenScaffold
import com.brivofen.ui.components.dockHeight
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.devices.rememberMyDevicesViewModel
import com.brivofen.ui.referral.rememberQuotableReferralProgram
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.products_title
import org.jetbrains.compose.resources.stringResource

@Composable
fun ProductsScreen(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    isActive: Boolean = true,
    hooks: ProductsHooks = ProductsHooks(),
) {
    ProductsScreenContent(modifier, contentPadding, isActive, hooks)
}

@Composable
private fun ProductsScreenContent(
    modifier: Modifier,
    contentPadding: PaddingValues,
    isActive: Boolean,
    hooks: ProductsHooks,
) {
    // Saveable, so an open paywall stays open after configuration changes.
    var showPaywall by rememberSaveable { mutableStateOf(false) }
    val billingViewModel = rememberBillingViewModel()
    val myDevicesViewModel = rememberMyDevicesViewModel()
    val billing = collectProductsBilling(billingViewModel, myDevicesViewModel, isActive, hooks)
    val referralProgram = rememberQuotableReferralProgram()
    // Null unless the referral program is loaded and reports canInvite, so the actions object gets
    // an invite callback only when invites are allowed.
    val inviteFriend = hooks.onInviteFriend.takeIf { referralProgram?.canInvite == true }
    // Keyed on inviteFriend, so the actions are rebuilt whenever canInvite flips the callback
    // between the hook and null.
    val billingActions = remember(billingViewModel, hooks, inviteFriend) {
        ProductsBillingActions(
            viewModel = billingViewModel,
            onOpenPaywall = { showPaywall = true },
            onOpenDevices = hooks.onOpenDevices,
            onSignIn = hooks.onSignIn,
            onInviteFriend = inviteFriend,
        )
    }
    ScreenScaffold(title = stringResource(Res.string.products_title), modifier = modifier) { innerPadding ->
        ProductsCatalog(
            innerPadding = innerPadding,
            contentPadding = contentPadding,
            billing = billing,
            billingActions = billingActions,
            onOpenPlus = billingActions.onOpenPaywall.takeIf { billing.checkoutEnabled },
        )
    }
    // If checkout turns off while the flag is set, the paywall hides but the flag stays true, so
    // it reopens once checkout is enabled again.
    if (showPaywall && billing.checkoutEnabled) {
        PaywallScreen(
            onDismiss = { showPaywall = false },
            onInviteFriend = hooks.onInviteFriend?.let { { showPaywall = false; it() } },
        )
    }
}

@Composable
private fun ProductsCatalog(
    innerPadding: PaddingValues,
    contentPadding: PaddingValues,
    billing: ProductsBillingModel,
    billingActions: ProductsBillingActions,
    onOpenPlus: (() -> Unit)?,
) {
    val layoutDirection = LocalLayoutDirection.current
    val dockReserve = dockHeight()
    // Bottom padding leaves room for the bottom navigation dock.
    val catalogPadding = remember(contentPadding, layoutDirection, dockReserve) {
        PaddingValues(
            start = contentPadding.calculateStartPadding(layoutDirection),
            top = VpnSpacing.sm,
            end = contentPadding.calculateEndPadding(layoutDirection),
            bottom = contentPadding.calculateBottomPadding() + dockReserve + VpnSpacing.md,
        )
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        contentPadding = catalogPadding,
    ) {
        // A fixed key keeps the tile's identity stable ahead of the overview items.
        item(key = "plus_tile") {
            PlusProductTile(
                model = billing,
                onOpen = onOpenPlus,
                modifier = Modifier.padding(horizontal = VpnSpacing.lg),
            )
        }
        subscriptionOverviewItems(billing, billingActions)
    }
}
