/*
 * Tests WebAuthFlow's browser sign-in: the page from buildAuthUrl is submitted as a user would,
 * and the redirect back to the app callback is parsed. The resulting code is then redeemed through
 * AuthRepository. The test checks that a mismatched state is refused, that a pending flow is used
 * up by its first good callback, and that a code only exchanges with its own flow's verifier.
 */
package com.brivofen.data.auth.web

import com.brivofen.data.auth.AccountType
import com.brivofen.data.auth.TestDevice
import com.brivofen.stubs.StandInServer
import com.brivofen.ui.di.submitWebForm
import java.net.URI
import java.net.URLDecoder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class WebAuthFlowTest {

    /** Submits the sign-in page [authUrl] as the user would; returns the redirect's query. */
    private fun signInOnWeb(authUrl: String, email: String): Map<String, String> {
        // The form response's Location header is the redirect target; its scheme, host and path
        // must form the app callback.
        val location = URI(submitWebForm(authUrl, mapOf("email" to email)).headers().firstValue("Location").get())
        assertEquals("brivofen://auth/callback", "${location.scheme}://${location.host}${location.path}")
        // Splits the raw query on & and on the first =, then URL-decodes each value, so code=a%2Bb
        // yields code mapped to "a+b".
        return location.rawQuery.split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
        }
    }

    @Test
    fun `the web sign-in returns a code that only this flow's verifier exchanges`() = runTest {
        StandInServer(0, 0).start().use { server ->
            val app = TestDevice(server, "Laptop")
            val flow = WebAuthFlow(app.secureStore)
            val callback = signInOnWeb(flow.buildAuthUrl(server.webBaseUrl, "en", WebAuthPage.LOGIN), "user@mail.test")

            // A callback that is not this flow's (forged or stale state) is refused and the flow stays pending.
            assertEquals("state_mismatch", assertIs<WebAuthCallbackResult.Failure>(flow.parseCallback(callback + ("state" to "forged"))).error)
            val code = assertIs<WebAuthCallbackResult.Code>(flow.parseCallback(callback))
            // The same callback fails the second time, because the first success used up the
            // pending flow.
            assertEquals("no_pending_flow", assertIs<WebAuthCallbackResult.Failure>(flow.parseCallback(callback)).error)

            // A verifier other than the flow's own does not redeem the code.
            assertTrue(app.auth.exchangeCodeForTokens(code.authCode, code.codeVerifier.reversed()).isFailure)
            // A new sign-in starts a fresh flow, because the earlier one is already used up.
            val again = assertIs<WebAuthCallbackResult.Code>(
                flow.parseCallback(signInOnWeb(flow.buildAuthUrl(server.webBaseUrl, "en", WebAuthPage.LOGIN), "user@mail.test")),
            )
            app.auth.exchangeCodeForTokens(again.authCode, again.codeVerifier).getOrThrow()
            assertEquals(AccountType.REGULAR, app.auth.getUserProfile().getOrThrow().accountType)
        }
    }
}
