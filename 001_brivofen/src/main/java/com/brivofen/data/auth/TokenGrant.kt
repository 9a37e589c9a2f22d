package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The tokens a sign-in grants this device, and whose session they belong to. A grant with an
 * [ownerUserId] is a scoped session: this device was linked to the owner's account by an install
 * code and may only use it, not manage it.
 */
@Serializable
data class TokenGrant(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("account_type") val accountType: AccountType = AccountType.REGULAR,
    @SerialName("owner_user_id") val ownerUserId: Long? = null,
)
