package com.brivofen.util

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream

/**
 * The process log file: while [recording] is on, everything the app prints to standard output and
 * standard error is also written to [currentLogFile]. Each run starts the file afresh.
 */
object DesktopLogFile {

    private const val DIR = "logs"
    private const val FILE_NAME = "brivofen.log"

    private val lock = Any()
    private var sink: OutputStream? = null
    private var teeInstalled = false
    /** True until the file is first opened in this run; that opening empties it. */
    private var freshRun = true

    /** The folder holding the log file, created when missing. */
    val logsDirectory: File get() = DesktopAppPaths.subdir(DIR)

    val currentLogFile: File get() = File(logsDirectory, FILE_NAME)

    /** Whether console output is copied into [currentLogFile] right now. */
    @Volatile
    var recording: Boolean = false
        set(value) {
            field = value
            if (value) installTee()
        }

    /** Empties the log file; recording goes on into the emptied file. */
    fun clear() {
        synchronized(lock) {
            runCatching { sink?.close() }
            sink = null
            currentLogFile.writeText("")
        }
    }

    /** Writes out whatever is buffered; called on the way out of the process. */
    fun flushForExit() {
        synchronized(lock) { runCatching { sink?.flush() } }
    }

    private fun installTee() {
        synchronized(lock) {
            if (teeInstalled) return
            teeInstalled = true
            System.setOut(PrintStream(Tee(System.out), true))
            System.setErr(PrintStream(Tee(System.err), true))
        }
    }

    private fun append(bytes: ByteArray, offset: Int, length: Int) {
        if (!recording) return
        synchronized(lock) {
            // A failing log file must never break the console output it copies.
            runCatching {
                val out = sink ?: FileOutputStream(currentLogFile, !freshRun).also {
                    sink = it
                    freshRun = false
                }
                out.write(bytes, offset, length)
            }
        }
    }

    /** Passes everything on to the console stream and copies it into the log file. */
    private class Tee(private val console: OutputStream) : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            console.write(b, off, len)
            append(b, off, len)
        }

        override fun flush() {
            console.flush()
            flushForExit()
        }
    }
}
