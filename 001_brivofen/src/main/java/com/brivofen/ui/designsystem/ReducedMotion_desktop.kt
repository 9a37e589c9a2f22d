package com.brivofen.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brivofen.ui.platform.WindowsChrome
import com.brivofen.util.DesktopOs
import java.util.concurrent.TimeUnit
import kotlin.LazyThreadSafetyMode
import kotlin.runCatching

/**
 * Reads the platform's Reduce Motion / Animation effects preference once, and exposes it via [LocalReducedMotion].
 *  - macOS: `defaults read com.apple.Accessibility ReduceMotionEnabled` (1 = reduced).
 *  - Windows: client-area animations setting (false = animations off).
 *  - Other: no platform flag — reduced motion off.
 *
 * The value is cached process-wide, so one read per process is enough and `defaults` is not
 * respawned on every screen transition, as a `remember` scoped to composition lifetime would.
 */
@Composable
fun rememberReducedMotion(): Boolean = remember { systemReduceMotion }

/**
 * Synchronized so concurrent first reads spawn `defaults` once; the result, even a failure's
 * false, holds until restart.
 */
private val systemReduceMotion: Boolean by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { readSystemReduceMotion() }

private fun readSystemReduceMotion(): Boolean = when (DesktopOs.current) {
    DesktopOs.MAC -> readMacReduceMotion()
    // Only an explicit false counts as reduced; any other result leaves motion on.
    DesktopOs.WINDOWS -> WindowsChrome.clientAreaAnimationsEnabled() == false
    DesktopOs.OTHER -> false
}

private const val DEFAULTS_BINARY = "/usr/bin/defaults"
private const val DEFAULTS_DOMAIN = "com.apple.Accessibility"
private const val DEFAULTS_KEY = "ReduceMotionEnabled"
private const val ENABLED_VALUE = "1"
private const val PROCESS_TIMEOUT_SECONDS = 2L

/**
 * Reads Reduce Motion via the `defaults` CLI (macOS-only path; this reader is only called for
 * [DesktopOs.MAC]). Any failure (missing binary, timeout, parse error) degrades to "motion allowed"
 * and never crashes the app on startup.
 */
private fun readMacReduceMotion(): Boolean = runCatching {
    // Merging stderr lets one read drain both streams.
    val process = ProcessBuilder(DEFAULTS_BINARY, "read", DEFAULTS_DOMAIN, DEFAULTS_KEY)
        .redirectErrorStream(true)
        .start()
    // Caps the startup wait at 2 s and kills a hung child.
    if (!process.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        return@runCatching false
    }
    // Empty output gives one empty line, so last() cannot throw and the check yields false.
    val output = process.inputStream.use { it.readBytes() }.decodeToString().trim()
    // `defaults read` prints the key's value, or a "...does not exist" warning to stderr (merged in)
    // with a non-zero exit.
    process.exitValue() == 0 && output.lines().last().trim() == ENABLED_VALUE
}.getOrDefault(false)
