package com.brivofen.ui.platform.tunnel

import com.brivofen.core.error.EngineBlockKind
import java.io.File
import java.io.IOException
import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals

class CoreFailuresTest {

    @Test
    fun `a refused launch reads as blocked while the core exists and as missing once it is gone`() {
        val core = createTempFile("xray", null).toFile().apply { deleteOnExit() }

        val refused = coreLaunchFailure(IOException("Cannot run program: error=13, Permission denied"), core)
        assertEquals(EngineBlockKind.BLOCKED, refused.kind)
        assertEquals(13, refused.osErrorCode)

        val gone = File(core.parentFile, "${core.name}-gone")
        assertEquals(EngineBlockKind.MISSING, coreLaunchFailure(IOException("error=13"), gone).kind)
    }
}
