package com.brivofen.ui.auth

import com.brivofen.data.auth.LogoutReason
import com.brivofen.data.auth.TestDevice
import com.brivofen.ui.di.StandInViewModelTest
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first

/** Session jobs of the shell's [SharedAuthViewModel]. */
class SharedAuthViewModelTest : StandInViewModelTest() {

    @Test
    fun `a sign-in over the device limit frees a slot from the dialog, and the freed device is signed out at its next start`() = withStandIn {
        val owner = app()
        val number = owner.data.authRepository.createAccountNumberAccount().getOrThrow()
            .also { owner.data.authRepository.completeAccountCreation(it).getOrThrow() }.accountNumber
        // With the owner and four test devices signed in, the account holds five devices, so the
        // next installation's sign-in hits the limit and those five are listed.
        repeat(4) { TestDevice(this, "Device $it").auth.loginWithAccountNumber(number).getOrThrow() }

        val sixth = app()
        val shell = sixth.sharedAuthViewModel()
        AccountAuthViewModel(sixth.data.authRepository).run { onInputChange(number); login() }
        val limit = shell.pendingDeviceLimit.first { it != null }!!
        assertEquals(5, limit.devices.size)
        assertFalse(shell.isLoggedIn.value)

        // Freeing the owner's slot lets the pending sign-in finish: the dialog state clears, the
        // shell is signed in, and isCleaningUpSlot settles to false with no cleanup error.
        shell.cleanupDeviceLimit(owner.data.devicesRepository.currentDeviceId())
        shell.pendingDeviceLimit.first { it == null }
        assertTrue(shell.isLoggedIn.value)
        shell.isCleaningUpSlot.first { !it }
        assertNull(shell.deviceLimitCleanupError.value)

        // A fresh shell on the owner's installation stands for its next start and reports
        // SESSION_REVOKED.
        val freed = owner.sharedAuthViewModel()
        assertEquals(LogoutReason.SESSION_REVOKED, freed.pendingLogoutReason.first { it != null })
        assertFalse(freed.isLoggedIn.value)
    }

    @Test
    fun `web sign-in finishes through the callback, the cabinet opens signed in, and the account can be deleted`() = withStandIn {
        val app = app()
        val shell = app.sharedAuthViewModel()
        app.signInOnWeb("user@mail.test")
        assertEquals("user@mail.test", shell.uiState.first { it.currentUser != null }.currentUser?.email)
        assertNull(shell.uiState.value.error)

        shell.openWebProfile("plans")
        eventually { app.opened.isNotEmpty() }
        val url = app.opened.single()
        assertTrue(url.startsWith(webBaseUrl + "api/auth/session-exchange?session_token="), url)
        val answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.discarding())
        assertEquals(302, answer.statusCode())
        assertTrue(answer.headers().firstValue("Location").get().endsWith("/plans"))

        var deleted = false
        // deleteAccount calls its callback once deletion has finished, and that is awaited in real
        // time before the signed-out state is checked.
        shell.deleteAccount { deleted = true }
        eventually { deleted }
        assertFalse(shell.isLoggedIn.value)
        assertNull(shell.uiState.value.deleteAccountError)
    }
}
