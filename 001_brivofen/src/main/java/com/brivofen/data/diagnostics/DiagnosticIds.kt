package com.brivofen.data.diagnostics

import java.security.MessageDigest

/**
 * Stand-ins for account and device ids in diagnostics: the same id always gives the same short
 * handle, so support can follow one account through a report, but the id cannot be read back.
 */
object DiagnosticIds {

    private const val HANDLE_HEX_CHARS = 12

    /** A 12-hex-digit handle for [id]; null for a null or blank id. */
    fun pseudonymize(id: String?): String? {
        if (id.isNullOrBlank()) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }.take(HANDLE_HEX_CHARS)
    }
}
