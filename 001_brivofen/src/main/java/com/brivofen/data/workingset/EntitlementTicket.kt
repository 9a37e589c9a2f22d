package com.brivofen.data.workingset

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.util.Base64

/**
 * The claims of a working set's entitlement ticket: `base64url(claims JSON).base64url(signature)`.
 * The nodes check the signature when the ticket is presented; the app only reads the claims.
 */
data class EntitlementTicket(
    /** The tier the ticket grants: "premium" or "free". */
    val tier: String,
    /** When the ticket lapses, epoch seconds (0: no expiry given). */
    val expiresAtEpochSeconds: Long,
    /** The ticket as issued, presented to cold nodes. */
    val raw: String,
) {
    val isPremium: Boolean get() = tier == PREMIUM

    /** Lapsed once its expiry second has passed. */
    fun isExpiredAt(nowSeconds: Long): Boolean = expiresAtEpochSeconds in 1 until nowSeconds

    companion object {
        private const val PREMIUM = "premium"

        /** The claims of [raw], or null for a blank or unreadable ticket. */
        fun parse(raw: String): EntitlementTicket? {
            if (raw.isBlank()) return null
            return runCatching {
                val claims = Json.parseToJsonElement(
                    Base64.getUrlDecoder().decode(raw.substringBefore('.')).decodeToString(),
                ).jsonObject
                EntitlementTicket(
                    tier = claims["tier"]?.jsonPrimitive?.content ?: "free",
                    expiresAtEpochSeconds = claims["exp"]?.jsonPrimitive?.longOrNull ?: 0L,
                    raw = raw,
                )
            }.getOrNull()
        }
    }
}
