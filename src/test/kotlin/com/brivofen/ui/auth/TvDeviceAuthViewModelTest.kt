package com.brivofen.ui.auth

import com.brivofen.data.auth.TestDevice
import com.brivofen.data.deviceauth.DeviceAuthDeviceLimit
import com.brivofen.ui.di.StandInViewModelTest
import com.brivofen.ui.di.submitWebForm
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first

/** TV sign-in through [TvDeviceAuthViewModel]: the code it shows is answered on the website's device page. */
class TvDeviceAuthViewModelTest : StandInViewModelTest() {

    /**
     * Suspends until a code is shown, so it can be called again after a denial to get the
     * replacement code.
     */
    private suspend fun TvDeviceAuthViewModel.shownCode() =
        phase.first { it is TvLoginPhase.AwaitingApproval } as TvLoginPhase.AwaitingApproval

    /** What the user does in a browser: opens the code's link, enters [number] and presses [action]; returns the answer page. */
    private fun answerOnWeb(code: TvLoginPhase.AwaitingApproval, number: String, action: String): String =
        submitWebForm(code.qrPayload, mapOf("account_number" to number, "action" to action)).body()

    @Test
    fun `a code approved on the device page signs the TV in to the approving account`() = withStandIn {
        val number = TestDevice(this, "Phone").createAccount()
        val tv = app()
        val shell = tv.sharedAuthViewModel()
        val vm = TvDeviceAuthViewModel(tv.deviceAuthRepository)

        val code = vm.shownCode()
        // The answer page must show the same match code the TV displays, so the two screens can be
        // compared.
        assertTrue(answerOnWeb(code, number, "approve").contains("Match code: ${code.matchCode}"))
        val success = vm.phase.first { it is TvLoginPhase.Success } as TvLoginPhase.Success
        assertEquals(DeviceAuthDeviceLimit(2, 5), success.deviceLimit)
        assertEquals(number.takeLast(4), shell.uiState.first { it.currentUser != null }.currentUser?.accountNumberLast4)
    }

    @Test
    fun `a code denied on the device page is replaced by a new one and nothing signs in`() = withStandIn {
        val number = TestDevice(this, "Phone").createAccount()
        val tv = app()
        val shell = tv.sharedAuthViewModel()
        val vm = TvDeviceAuthViewModel(tv.deviceAuthRepository)

        val code = vm.shownCode()
        answerOnWeb(code, number, "deny")
        vm.phase.first { it == TvLoginPhase.Denied }
        // A different userCode proves the denied code was replaced, while the shell stays signed
        // out.
        assertNotEquals(code.userCode, vm.shownCode().userCode)
        assertFalse(shell.isLoggedIn.value)
    }
}
