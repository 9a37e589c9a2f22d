package com.brivofen.ui.auth

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.AccountNumber
import com.brivofen.data.auth.TestDevice
import com.brivofen.stubs.StandInServer
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalCoroutinesApi::class)
class AccountAuthViewModelTest {

    @BeforeTest
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun `the sign-in screen creates an account, signs in once it is confirmed saved, and logs in again from history`() = runBlocking<Unit> {
        StandInServer(0, 0).start().use { server ->
            val device = TestDevice(server, "Laptop")
            val vm = AccountAuthViewModel(device.auth)
            // A mistyped number stays on the entry stage with the inline error.
            vm.onInputChange("1234 5678")
            vm.login()
            assertEquals(AccountAuthViewModel.Phase.Entry, vm.phase.value)
            assertEquals(AppError.Auth.InvalidAccountNumber, vm.error.value)

            vm.createAccount()
            val created = withTimeout(10_000) { vm.phase.first { it is AccountAuthViewModel.Phase.Created } }
            val number = AccountNumber.normalize((created as AccountAuthViewModel.Phase.Created).groupedNumber)
            assertFalse(device.auth.isLoggedIn.value, "nothing is signed in before the number is confirmed")
            vm.setSavedConfirmed(true)
            vm.confirmSaved()
            withTimeout(10_000) { device.auth.isLoggedIn.first { it } }

            device.auth.logout(wipeDeviceId = false)
            val next = AccountAuthViewModel(device.auth)
            assertEquals(number, withTimeout(10_000) { next.lastUsedAccount.first { it != null } })
            next.loginFromHistory()
            withTimeout(10_000) { device.auth.isLoggedIn.first { it } }
        }
    }
}
