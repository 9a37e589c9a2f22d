package com.brivofen.ui

import com.brivofen.data.install.InstallCodeRules
import com.brivofen.ui.di.UiInstallCodeEvents
import com.brivofen.ui.platform.DesktopWebAuthLauncher
import com.brivofen.ui.util.UiLog

import java.net.URI

object DesktopDeepLinks {

    /**
     * Read and written only under lock, together with bufferedAuthCallback.
     */
    private var launcher: DesktopWebAuthLauncher? = null

    /**
     * Auth callback that arrived before a launcher was registered. Consumed (delivered
     * or buffered) atomically with [register] under [lock] so a callback can't slip
     * into the gap between the two in either order.
     */
    private var bufferedAuthCallback: String? = null

    private val lock = Any()

    private const val AUTH_SCHEME = "brivofen"

    private const val AUTH_HOST = "auth"

    private const val AUTH_PATH = "/callback"

    private const val MAX_LAUNCH_URL_LENGTH = 4096

    /** True if a launch argument looks like a `brivofen:` URL of acceptable length. */
    fun isLaunchUrl(argument: String): Boolean =
        argument.length <= MAX_LAUNCH_URL_LENGTH &&
            argument.startsWith("$AUTH_SCHEME:", ignoreCase = true)

    /**
     * Registers [launcher] to receive `brivofen://auth/callback` deep links.
     * Delivers immediately if a callback already arrived before the launcher existed.
     */
    fun register(launcher: DesktopWebAuthLauncher) {
        // Set the launcher and take the buffer in one step; the callback itself runs after the
        // lock is released.
        val pending = synchronized(lock) {
            this.launcher = launcher
            bufferedAuthCallback.also { bufferedAuthCallback = null }
        }
        if (pending != null) {
            UiLog.d("DesktopDeepLinks: delivering the auth callback that arrived before the launcher existed")
            launcher.handleCallbackUrl(pending)
        }
    }

    /**
     * Routes an incoming URL to the auth launcher or the install-code events;
     * returns whether it was claimed.
     */
    fun handleIncomingUrl(url: String): Boolean {
        val claimed = route(url)
        UiLog.d("DesktopDeepLinks: incoming URL claimed=$claimed")
        return claimed
    }

    private fun route(url: String): Boolean {
        // Malformed input is reported unclaimed rather than throwing; surrounding whitespace is
        // ignored for parsing.
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        return when {
            isAuthCallback(uri) -> {
                // The launcher gets the original string, not the trimmed or parsed form.
                deliverAuthCallback(url)
                true
            }
            else -> {
                installCodeOf(uri)?.let { UiInstallCodeEvents.emit(it); true } ?: false
            }
        }
    }

    /**
     * Atomic with [register]: a callback that finds a launcher delivers to it, and one
     * that doesn't is buffered for the launcher that replays it.
     */
    private fun deliverAuthCallback(url: String) {
        val target = synchronized(lock) {
            launcher ?: run {
                // Only one callback is kept; a later one arriving before register replaces it.
                bufferedAuthCallback = url
                null
            }
        }
        target?.handleCallbackUrl(url)
    }

    /**
     * Matched by host + path, not just scheme: an unrelated `brivofen://` URL is not
     * treated as an auth response.
     */
    private fun isAuthCallback(uri: URI): Boolean =
        uri.scheme.equals(AUTH_SCHEME, ignoreCase = true) &&
            uri.host.equals(AUTH_HOST, ignoreCase = true) &&
            uri.path == AUTH_PATH

    private fun installCodeOf(uri: URI): String? {
        val isPairingLink = InstallCodeRules.isPairingLink(uri.scheme, uri.host, uri.path)
        val isOwnScheme = uri.scheme.equals(AUTH_SCHEME, ignoreCase = true)
        if (!isPairingLink && !isOwnScheme) return null
        // Any brivofen: URL that is not the auth callback may carry a code in its fragment; the
        // result is whatever validate accepts.
        return InstallCodeRules.validate(uri.fragment.orEmpty())
    }
}
