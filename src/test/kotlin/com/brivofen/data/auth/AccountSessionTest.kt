/*
 * Drives AuthRepository's account-number flow through TestDevice instances against a
 * StandInServer. It covers creating and confirming an account, logging out and back in from the
 * remembered number, refusing an unknown or mistyped number, handing a one-time token to the web
 * cabinet, and deleting the account. Each test opens its own server inside use, so the server is
 * closed when the block ends.
 */
package com.brivofen.data.auth

import com.brivofen.core.error.AppError
import com.brivofen.data.subscription.Tier
import com.brivofen.stubs.StandInServer
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class AccountSessionTest {

    @Test
    fun `created account shows a valid number, and logs in again from history after logout`() = runTest {
        StandInServer(0, 0).start().use { server ->
            val app = TestDevice(server, "Laptop")
            // Creation alone only returns the number; the session is stored later, by
            // completeAccountCreation.
            val created = app.auth.createAccountNumberAccount().getOrThrow()
            assertTrue(AccountNumber.isValid(created.accountNumber))
            assertFalse(app.auth.isLoggedIn.value, "nothing is saved before the number is confirmed")
            // A retry of the same creation (lost answer) yields the same account, not a second one.
            assertEquals(created.accountNumber, app.auth.createAccountNumberAccount().getOrThrow().accountNumber)

            app.auth.completeAccountCreation(created).getOrThrow()
            val profile = app.auth.getUserProfile().getOrThrow()
            assertEquals(AccountType.ACCOUNT, profile.accountType)
            // The profile exposes only the last four digits, so they are compared with the tail of
            // the created number.
            assertEquals(created.accountNumber.takeLast(4), profile.accountNumberLast4)

            // wipeDeviceId = false keeps the device identity, and the checks below show the number
            // stays readable through lastUsedAccountNumber after logout.
            app.auth.logout(wipeDeviceId = false)
            assertFalse(app.auth.isLoggedIn.value)
            val remembered = app.auth.lastUsedAccountNumber()
            assertEquals(created.accountNumber, remembered)

            app.auth.loginWithAccountNumber(remembered!!).getOrThrow()
            assertEquals(profile.userId, app.auth.getUserProfile().getOrThrow().userId)
            // checkSession returns the tier, and after it has run, tierConfirmed is true.
            assertEquals(Tier.Free, app.auth.checkSession().getOrThrow())
            assertTrue(app.auth.tierConfirmed.value)
        }
    }

    @Test
    fun `a wrong account number is refused and a typo is caught before sending`() = runTest {
        StandInServer(0, 0).start().use { server ->
            val number = TestDevice(server, "Laptop").createAccount()
            val other = TestDevice(server, "Desktop")

            // A well-formed number that belongs to no account: the backend refuses it.
            val body = number.take(14) + ((number[14] - '0' + 1) % 10)
            // Tries each final digit 0 to 9 and keeps the first that passes isValid, giving a
            // well-formed number with no account behind it.
            val unknown = (0..9).map { body + it }.first(AccountNumber::isValid)
            assertEquals(AppError.Auth.InvalidAccountNumber, other.auth.loginWithAccountNumber(unknown).exceptionOrNull())
            // One mistyped digit breaks the check digit.
            val typo = number.replaceRange(3, 4, ((number[3] - '0' + 1) % 10).toString())
            assertFalse(AccountNumber.isValid(typo))
            assertFalse(other.auth.isLoggedIn.value)
            // The refused login left nothing remembered on the second device.
            assertNull(other.auth.lastUsedAccountNumber())
            // The grouped number the user copies reads back as the number.
            assertEquals(number, AccountNumber.normalize(AccountNumber.group(number)))
        }
    }

    @Test
    fun `the web cabinet gets a one-time session token, and a deleted account is gone`() = runTest {
        StandInServer(0, 0).start().use { server ->
            val app = TestDevice(server, "Laptop")
            val number = app.createAccount()
            val token = app.auth.getSessionToken().getOrThrow()
            val http = HttpClient.newHttpClient()
            // The token is sent in the session-exchange query, with next set to the encoded path
            // /en/plans.
            fun exchange() = http.send(
                HttpRequest.newBuilder(URI("${server.webBaseUrl}api/auth/session-exchange?session_token=$token&locale=en&next=%2Fen%2Fplans")).build(),
                HttpResponse.BodyHandlers.discarding(),
            )
            // The first exchange answers 302 to the decoded next path; the JDK client does not
            // follow redirects by default, so the 302 itself is seen.
            exchange().let { assertEquals(302, it.statusCode()); assertEquals("/en/plans", it.headers().firstValue("Location").get()) }
            // Reusing the same token no longer redirects, which shows the token works only once.
            assertNotEquals(302, exchange().statusCode())

            app.auth.deleteAccount().getOrThrow()
            assertFalse(app.auth.isLoggedIn.value)
            assertNull(app.auth.lastUsedAccountNumber())
            // After deletion, the old number is refused the same way as an unknown one.
            assertEquals(AppError.Auth.InvalidAccountNumber, app.auth.loginWithAccountNumber(number).exceptionOrNull())
        }
    }
}
