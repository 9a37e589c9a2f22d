package com.brivofen.ui.auth

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.AccountNumber
import com.brivofen.ui.auth.AccountAuthViewModel.Phase
import com.brivofen.ui.di.StandInViewModelTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first

/** Sign-in screen jobs through [AccountAuthViewModel] (with the shell's [SharedAuthViewModel] beside it). */
class AccountAuthViewModelTest : StandInViewModelTest() {

    @Test
    fun `a typo is stopped on the screen, an unknown number comes back with its message, the right one signs in`() = withStandIn {
        val owner = app().data.authRepository
        val created = owner.createAccountNumberAccount().getOrThrow().also { owner.completeAccountCreation(it).getOrThrow() }
        val number = created.accountNumber
        val app = app()
        val shell = app.sharedAuthViewModel()
        val vm = AccountAuthViewModel(app.data.authRepository)

        // Adds one to the fourth digit modulo 10, so 7 becomes 8 and 9 becomes 0, and the number
        // no longer checks. The error is read with no wait, so login must reject it on the screen
        // itself.
        vm.onInputChange(number.replaceRange(3, 4, ((number[3] - '0' + 1) % 10).toString()))
        vm.login()
        assertEquals(AppError.Auth.InvalidAccountNumber, vm.error.value)
        assertEquals(Phase.Entry, vm.phase.value)

        // Keeps the first 14 characters, bumps the 15th digit, then tries each last digit from 0
        // to 9 until AccountNumber.isValid accepts one: a number that passes the local check but
        // is not the account's.
        val body = number.take(14) + ((number[14] - '0' + 1) % 10)
        vm.onInputChange((0..9).map { body + it }.first(AccountNumber::isValid))
        assertNull(vm.error.value, "editing clears the message")
        vm.login()
        assertEquals(AppError.Auth.InvalidAccountNumber, vm.error.first { it != null })
        assertEquals(Phase.Entry, vm.phase.value)
        assertFalse(shell.isLoggedIn.value)

        // The grouped form of the right number is accepted, so grouping does not stop a sign-in.
        vm.onInputChange(AccountNumber.group(number))
        vm.login()
        shell.isLoggedIn.first { it }
    }

    @Test
    fun `a created number is shown once and signs in when confirmed, after sign-out it is offered from history`() = withStandIn {
        val app = app()
        val shell = app.sharedAuthViewModel()
        val vm = AccountAuthViewModel(app.data.authRepository)

        vm.createAccount()
        val created = assertIs<Phase.Created>(vm.phase.first { it is Phase.Created })
        val number = AccountNumber.normalize(created.groupedNumber)
        assertFalse(shell.isLoggedIn.value, "nothing is signed in before the number is confirmed")
        vm.confirmSaved()
        shell.isLoggedIn.first { it }

        shell.logout()
        shell.isLoggedIn.first { !it }
        val next = AccountAuthViewModel(app.data.authRepository)
        assertEquals(number, next.lastUsedAccount.first { it != null })
        next.loginFromHistory()
        assertEquals(number.takeLast(4), shell.uiState.first { it.currentUser != null }.currentUser?.accountNumberLast4)

        shell.logout()
        shell.isLoggedIn.first { !it }
        val third = AccountAuthViewModel(app.data.authRepository)
        third.lastUsedAccount.first { it != null }
        third.forgetLastUsedAccount()
        assertNull(third.lastUsedAccount.value)
        eventually { app.data.authRepository.lastUsedAccountNumber() == null }
    }
}
