package com.brivofen.data.auth.web

import com.brivofen.data.auth.AccountType
import com.brivofen.data.auth.TestDevice
import com.brivofen.stubs.StandInServer
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.test.runTest

class WebAuthFlowTest {

    private val http = HttpClient.newHttpClient()

    /** Submits the sign-in page [authUrl] as the user would; returns the redirect's query. */
    private fun signInOnWeb(authUrl: String, email: String): Map<String, String> {
        val page = http.send(HttpRequest.newBuilder(URI(authUrl)).build(), HttpResponse.BodyHandlers.ofString()).body()
        val fields = Regex("name=\"([a-z_]+)\" value=\"([^\"]*)\"").findAll(page)
            .associate { it.groupValues[1] to it.groupValues[2].replace("&amp;", "&") } + ("email" to email)
        val form = fields.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }
        val answer = http.send(
            HttpRequest.newBuilder(URI(authUrl.substringBefore('?')))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.discarding(),
        )
        val location = URI(answer.headers().firstValue("Location").get())
        assertEquals("brivofen://auth/callback", "${location.scheme}://${location.host}${location.path}")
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
            assertEquals("no_pending_flow", assertIs<WebAuthCallbackResult.Failure>(flow.parseCallback(callback)).error)

            // A verifier other than the flow's own does not redeem the code.
            assertTrue(app.auth.exchangeCodeForTokens(code.authCode, code.codeVerifier.reversed()).isFailure)
            val again = assertIs<WebAuthCallbackResult.Code>(
                flow.parseCallback(signInOnWeb(flow.buildAuthUrl(server.webBaseUrl, "en", WebAuthPage.LOGIN), "user@mail.test")),
            )
            app.auth.exchangeCodeForTokens(again.authCode, again.codeVerifier).getOrThrow()
            assertEquals(AccountType.REGULAR, app.auth.getUserProfile().getOrThrow().accountType)
        }
    }
}
