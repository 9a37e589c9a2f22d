package com.brivofen.data.diagnostics

/**
 * Masks secrets and personal data in a line of diagnostic text before it leaves the app: e-mail
 * addresses, JSON web tokens, bearer tokens and the values of token, password, secret and key
 * parameters.
 */
object LogRedactor {

    private const val MASK = "[redacted]"

    private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val JWT = Regex("eyJ[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]*")
    private val BEARER = Regex("(?i)(bearer\\s+)[A-Za-z0-9._~+/=-]+")
    private val SECRET_PARAMETER =
        Regex("(?i)([A-Za-z_]*(?:token|password|secret|key)[\"']?\\s*[=:]\\s*[\"']?)[^\\s&\"',;]+")

    fun redact(line: String): String = line
        .replace(JWT, MASK)
        .replace(BEARER) { it.groupValues[1] + MASK }
        .replace(SECRET_PARAMETER) { it.groupValues[1] + MASK }
        .replace(EMAIL, MASK)
}
