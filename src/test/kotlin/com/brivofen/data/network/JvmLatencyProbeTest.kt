package com.brivofen.data.network

import com.brivofen.data.network.probe.JvmLatencyProbe
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class JvmLatencyProbeTest {
    @Test
    fun `a listening port gives a connect time, a closed one none`() = runBlocking {
        val probe = JvmLatencyProbe()
        ServerSocket(0).use { listening ->
            val millis = assertNotNull(probe.probe("127.0.0.1", listening.localPort))
            assertTrue(millis in 0..3_000)
        }
        val closedPort = ServerSocket(0).use { it.localPort }
        assertNull(probe.probe("127.0.0.1", closedPort, 1_000))
    }
}
