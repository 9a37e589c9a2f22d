package com.brivofen.data.diagnostics

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class DiagnosticLogTest {

    private val dir = Files.createTempDirectory("diagnostics").toFile()

    /** One app run: installs a fresh storage on [dir] and waits until it has been read. */
    private suspend fun CoroutineScope.newRun() {
        DiagnosticLog.install(FileDiagnosticLogStorage(dir), this)
        DiagnosticLog.installed.first { it }
    }

    @Test
    fun `entries, the switch and clearing carry over to the next run`() = runBlocking {
        newRun()
        assertTrue(DiagnosticLog.enabled.value)
        DiagnosticLog.info(DiagnosticCategory.VPN, "Connected", mapOf("server" to "fi-1"))
        DiagnosticLog.error(DiagnosticCategory.TUNNEL, "Core died", throwable = IllegalStateException("boom"))

        newRun()
        val entries = DiagnosticLog.journal.value.entries
        assertEquals(listOf("Connected", "Core died"), entries.map { it.message })
        assertEquals(mapOf("server" to "fi-1"), entries[0].fields)
        assertEquals(DiagnosticLevel.ERROR, entries[1].level)
        assertTrue(entries[1].stackTrace!!.contains("boom"))
        assertTrue(DiagnosticLog.journal.value.sizeBytes > 0)

        DiagnosticLog.setEnabled(false)
        DiagnosticLog.warning(DiagnosticCategory.NETWORK, "Network lost")
        newRun()
        assertFalse(DiagnosticLog.enabled.value)
        assertEquals(2, DiagnosticLog.journal.value.entries.size)

        DiagnosticLog.clear()
        newRun()
        assertTrue(DiagnosticLog.journal.value.entries.isEmpty())
    }

    @Test
    fun `a report is written beside the journal`() = runBlocking {
        newRun()
        val path = DiagnosticLog.writeExport("report.txt", "hello")!!
        assertEquals("hello", File(path).readText())
    }

    @Test
    fun `reports carry neither secrets nor raw ids`() {
        val line = "user me@mail.example token=abc123 Authorization: Bearer eyJhbGciOi.eyJzdWIi.sig ok"
        val redacted = LogRedactor.redact(line)
        listOf("me@mail.example", "abc123", "eyJhbGciOi").forEach { assertFalse(it in redacted, redacted) }
        assertTrue(redacted.endsWith(" ok"))

        val handle = DiagnosticIds.pseudonymize("user-42")!!
        assertEquals(handle, DiagnosticIds.pseudonymize("user-42"))
        assertNotEquals(handle, DiagnosticIds.pseudonymize("user-43"))
    }
}
