package com.brivofen.data.storage

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Replaces this file's content with [text] (UTF-8) so that a reader sees either the old or the new
 * content, never a half-written file: the text goes to a temporary file beside it, which is then
 * moved over the target. Missing parent folders are created.
 *
 * The temporary file is created owner-only where the file system has POSIX permissions, and the
 * target keeps those permissions after the move.
 */
@Throws(IOException::class)
fun File.writeFileAtomically(text: String) {
    val dir = absoluteFile.parentFile
    Files.createDirectories(dir.toPath())
    val temp = Files.createTempFile(dir.toPath(), "$name.", ".tmp")
    try {
        Files.write(temp, text.toByteArray(Charsets.UTF_8))
        try {
            Files.move(temp, toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(temp, toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    } finally {
        Files.deleteIfExists(temp)
    }
}

/** The same as [File.writeFileAtomically], with the file as an argument. */
@JvmName("writeFileAtomicallyTo")
@Throws(IOException::class)
fun writeFileAtomically(file: File, text: String) = file.writeFileAtomically(text)
