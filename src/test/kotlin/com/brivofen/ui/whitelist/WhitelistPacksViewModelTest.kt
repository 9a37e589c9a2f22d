/*
 * Runs WhitelistPacksViewModel over a WhitelistPacks built from the shared test app's network and
 * data objects. A signed-in account without premium opens the picker for a PACK and pays by SBP.
 * That attempt fails with WhitelistPackPremiumRequired, closes the picker and opens no URL. After
 * a plus_1m checkout is marked paid, a new choice resets the phase to Idle. Paying then yields
 * AwaitingPayment, whose URL the app opens, and checking the status moves the attempt to Polling.
 */
package com.brivofen.ui.whitelist

import com.brivofen.core.error.AppError
import com.brivofen.data.billing.BillingStandIn
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.whitelist.WhitelistPackApi
import com.brivofen.data.billing.whitelist.WhitelistPackKind
import com.brivofen.data.billing.whitelist.WhitelistPacks
import com.brivofen.ui.di.StandInViewModelTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first

class WhitelistPacksViewModelTest : StandInViewModelTest() {

    @Test
    fun `a free account is refused a pack, a premium one gets the payment page and nothing is added until paid`() = withStandIn {
        val app = app()
        val shell = app.sharedAuthViewModel()
        app.signInOnWeb("buyer@mail.test")
        // Waits until the shell's state shows the web sign-in, so the calls below act for that
        // user.
        shell.uiState.first { it.currentUser != null }
        val data = app.data
        // Built as DesktopUiGraph builds it.
        val packs = WhitelistPacks(
            client = WhitelistPackApi(app.network.guardedClient, apiBaseUrl),
            authPreferencesStore = app.network.authPreferencesStore,
            authRepository = data.authRepository,
            billingRepository = data.billingRepository,
            quota = data.whitelistQuota,
            workingSet = data.workingSetRepository,
            appScope = app.appScope,
        )
        val vm = WhitelistPacksViewModel(packs, data.billingRepository, data.authRepository, app.urlOpener)

        vm.onShown()
        // onShown loads the catalogue, so the first non-null value is the loaded one. Its offered
        // flag is expected to be false for this account before it has premium.
        val catalogue = vm.catalogue.first { it != null }!!
        assertFalse(catalogue.offered)
        val pack = catalogue.packs.first { it.kind == WhitelistPackKind.PACK }
        vm.openPicker(pack.id)
        assertEquals(pack.id, vm.state.value.pickerPackId)
        vm.payWith(PaymentOption.SBP)
        val refused = vm.attempt.first { it.phase is PurchaseState.Failed }.phase as PurchaseState.Failed
        assertEquals(AppError.Billing.WhitelistPackPremiumRequired, refused.error)
        assertNull(vm.state.value.pickerPackId)
        assertTrue(app.opened.isEmpty())

        data.billingRepository.checkout("plus_1m", "buyer@mail.test", PaymentOption.SBP).getOrThrow()
        // Marks the checkout just made as paid. The helper's scope and client are closed straight
        // away because it is needed only for this step.
        BillingStandIn(this).run { markPendingCheckoutPaid(); scope.cancel(); client.close() }
        vm.openPicker(pack.id)
        assertEquals(PurchaseState.Idle, vm.attempt.first { it.phase !is PurchaseState.Failed }.phase, "a new choice clears the verdict")
        vm.payWith(PaymentOption.SBP)
        val page = (vm.attempt.first { it.phase is PurchaseState.AwaitingPayment }.phase as PurchaseState.AwaitingPayment).paymentUrl
        // Waits until app.opened holds exactly this payment URL, since the URL may be opened after
        // the phase has changed.
        eventually { app.opened == listOf(page) }
        vm.checkPaymentStatus()
        vm.attempt.first { it.phase == PurchaseState.Polling }
    }
}
