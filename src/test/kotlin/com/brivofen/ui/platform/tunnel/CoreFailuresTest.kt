/*
 * Checks how a failed or short-lived start of the core process is classified. coreLaunchFailure
 * reads the OS error code from the exception text and picks BLOCKED or MISSING by whether the core
 * file exists. XrayProcess.start throws instead of reporting a crash when the core exits during
 * start.
 */
package com.brivofen.ui.platform.tunnel

import com.brivofen.core.error.EngineBlockKind
import java.io.File
import java.io.IOException
import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class CoreFailuresTest {

    @Test
    fun `a refused launch reads as blocked while the core exists and as missing once it is gone`() {
        val core = createTempFile("xray", null).toFile().apply { deleteOnExit() }

        // The 13 comes from the "error=13" in the message, and the temp file exists, so the
        // refusal counts as BLOCKED.
        val refused = coreLaunchFailure(IOException("Cannot run program: error=13, Permission denied"), core)
        assertEquals(EngineBlockKind.BLOCKED, refused.kind)
        assertEquals(13, refused.osErrorCode)

        // A sibling path that is never created, so the same error text now yields MISSING.
        val gone = File(core.parentFile, "${core.name}-gone")
        assertEquals(EngineBlockKind.MISSING, coreLaunchFailure(IOException("error=13"), gone).kind)
    }

    @Test
    fun `a core that exits during its start fails the start and is not reported as a crash`() {
        // Resolved against the working directory, so the run has to start in the directory that
        // holds stubs/core.
        val cores = File("stubs/core").absoluteFile
        val xray = XrayProcess(File(cores, "xray"), cores, createTempFile("xray", ".pid").toFile())
        var crashes = 0
        xray.onUnexpectedExit = { _, _ -> crashes++ }
        // A config without a local inbound: the core exits before it reports a start.
        assertFailsWith<XrayStartException> { xray.start("{}") }
        // onUnexpectedExit must stay silent for an exit that happens inside start.
        assertEquals(0, crashes)
    }
}
