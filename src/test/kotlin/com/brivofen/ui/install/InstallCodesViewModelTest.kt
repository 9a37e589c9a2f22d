package com.brivofen.ui.install

import com.brivofen.core.error.AppError
import com.brivofen.ui.di.StandInViewModelTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first

/** Adding a device: the code and QR on the signed-in device, redeemed on the new one. */
class InstallCodesViewModelTest : StandInViewModelTest() {

    @Test
    fun `a code shown with its countdown is redeemed on another device, which then shows as added, the code works once`() = withStandIn {
        val owner = app()
        val auth = owner.data.authRepository
        auth.createAccountNumberAccount().getOrThrow().also { auth.completeAccountCreation(it).getOrThrow() }
        val codes = InstallCodesViewModel(owner.data.installCodesRepository, owner.data.devicesRepository, owner.appScope)

        codes.openAndGenerate()
        val shown = codes.state.first { it.pendingQr != null }
        val code = shown.pendingQr!!
        // The countdown starts at no more than 300 seconds; the lower bound allows up to ten
        // seconds to pass before the state is read.
        assertTrue(shown.remainingSeconds in 290..300, "${shown.remainingSeconds}")

        val phone = app()
        val redeem = RedeemViewModel(phone.data.installCodesRepository, phone.network.deviceInfoSource)
        // A blank code gets CodeExpired straight away, since the error is read without waiting.
        redeem.setCode("  ")
        redeem.redeem {}
        assertEquals(AppError.Install.CodeExpired, redeem.state.value.error)
        redeem.setCode(code.code)
        var redeemed = false
        redeem.redeem { redeemed = true }
        eventually { redeemed }
        assertNull(redeem.state.value.error)
        phone.data.authRepository.isLoggedIn.first { it }

        // Waits for either an added device or unavailable, so a failure ends the wait and fails
        // the assertion instead of hanging.
        val added = codes.state.first { it.addedDevice != null || it.unavailable }
        assertEquals(phone.data.devicesRepository.currentDeviceId(), added.addedDevice?.deviceId)
        // Once the device is added, the QR is no longer pending.
        assertNull(added.pendingQr)

        val tablet = app()
        val again = RedeemViewModel(tablet.data.installCodesRepository, tablet.network.deviceInfoSource)
        again.setCode(code.code)
        again.redeem {}
        assertEquals(AppError.Install.CodeExpired, again.state.first { it.error != null }.error)
    }
}
