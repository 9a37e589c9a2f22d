/*
 * The website's sign-in pages: the web sign-in the app opens in the browser (it answers the app's
 * redirect with a one-time code bound to the app's PKCE challenge), the web cabinet's session
 * exchange, and the page where a device-auth code is approved.
 */
package com.brivofen.stubs

import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant

private fun parseForm(body: String): Map<String, String> = body.split('&').filter { it.isNotEmpty() }.associate {
    val (k, v) = (it.split('=', limit = 2) + "").take(2)
    URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
}

private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

private fun page(title: String, body: String, status: Int = 200) = html(
    "<!doctype html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head>" +
        "<body style=\"font-family:system-ui,sans-serif;max-width:28em;margin:48px auto\"><h2>${esc(title)}</h2>$body</body></html>",
    status,
)

/** The app's own callback, or a loopback one (RFC 8252 §7.3); nothing else is redirected to. */
private fun allowedRedirect(uri: String): Boolean =
    uri == "brivofen://auth/callback" || Regex("http://127\\.0\\.0\\.1:\\d{1,5}/callback").matches(uri)

fun StandInServer.webAuthPages(area: AccountArea) {
    // Before the sign-in pages, whose `{locale}/auth/{page}` pattern would match this path too.
    web.get("api/auth/session-exchange") { r ->
        val entry = r.query["session_token"]?.let { area.sessionTokens.remove(it) }
        if (entry == null || Instant.now().isAfter(entry.second)) {
            return@get page("Link expired", "<p>Open your account from the app again.</p>", 401)
        }
        val locale = r.query["locale"].orEmpty().ifEmpty { "en" }
        val next = r.query["next"]?.takeIf { it.startsWith("/") && !it.startsWith("//") } ?: "/$locale/profile"
        Response(302, "", "text/plain", mapOf("Location" to next, "Set-Cookie" to "session=${area.token()}; HttpOnly; Path=/"))
    }
    web.get("{locale}/auth/{page}") { r ->
        val q = r.query
        val redirect = q["redirect_uri"].orEmpty()
        if (q["response_type"] != "code" || q["code_challenge_method"] != "S256" || q["code_challenge"].isNullOrEmpty() ||
            q["state"].isNullOrEmpty() || !allowedRedirect(redirect)
        ) return@get page("Sign-in link not valid", "<p>Start the sign-in again from the app.</p>", 400)
        val hidden = listOf("redirect_uri", "state", "code_challenge").joinToString("") {
            "<input type=\"hidden\" name=\"$it\" value=\"${esc(q.getValue(it))}\">"
        }
        val title = if (r.params["page"] == "signup") "Create your account" else "Sign in"
        page(title, "<form method=\"post\">$hidden<p><label>Email <input name=\"email\" type=\"email\" required></label></p>" +
            "<p><button type=\"submit\">Continue</button></p></form>")
    }
    web.post("{locale}/auth/{page}") { r ->
        val f = parseForm(r.body)
        val redirect = f["redirect_uri"].orEmpty()
        val email = f["email"].orEmpty().trim().lowercase()
        if (!allowedRedirect(redirect) || f["state"].isNullOrEmpty() || f["code_challenge"].isNullOrEmpty() || !email.contains('@')) {
            return@post page("Sign-in failed", "<p>Enter a valid email.</p>", 400)
        }
        val account = area.emails[email] ?: area.newAccount("regular", email)
        val code = area.token()
        area.authCodes[code] = AccountArea.AuthCode(account, f.getValue("code_challenge"), redirect, Instant.now().plusSeconds(300))
        redirect("$redirect?code=${enc(code)}&state=${enc(f.getValue("state"))}")
    }
    web.get("device") { r ->
        page("Sign in a device", "<form method=\"post\"><p><label>Code <input name=\"user_code\" value=\"${esc(r.query["user_code"].orEmpty())}\"></label></p>" +
            "<p><label>Account number <input name=\"account_number\"></label></p>" +
            "<p><button name=\"action\" value=\"approve\">Approve</button> <button name=\"action\" value=\"deny\">Deny</button></p></form>")
    }
    web.post("device") { r ->
        val f = parseForm(r.body)
        val code = area.deviceCodes.values.firstOrNull { it.userCode.equals(f["user_code"].orEmpty().trim(), ignoreCase = true) }
        val account = area.accountsByNumber[f["account_number"].orEmpty().filter(Char::isDigit)]
        when {
            code == null || Instant.now().isAfter(code.expiresAt) -> page("Code not valid", "<p>Check the code on the device's screen.</p>")
            f["action"] == "deny" -> page("Sign-in denied", "").also { code.denied = true }
            account == null -> page("Account number not found", "<p>Check the number and try again.</p>")
            else -> page("Device approved", "<p>Match code: ${esc(code.matchCode)}</p>").also { code.approvedFor = account }
        }
    }
}
