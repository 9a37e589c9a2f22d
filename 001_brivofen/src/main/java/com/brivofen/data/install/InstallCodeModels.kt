package com.brivofen.data.install

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A new install code: [code] to type, [qrPayload] to scan, valid until [expiresAt] (ISO-8601). */
@Serializable
data class InstallCodeCreatedData(
    val id: String,
    val code: String,
    @SerialName("qr_payload") val qrPayload: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("expires_at") val expiresAt: String,
)

/** An install code not yet redeemed, revoked or expired. */
@Serializable
data class InstallCodeSummary(
    val id: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("expires_at") val expiresAt: String,
)
