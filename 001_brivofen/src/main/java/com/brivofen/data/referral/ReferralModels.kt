/*
 * The referral programme as the backend describes it to one account: its code and share links,
 * the rewards per plan, the inviter's stats, and whether this account may still enter someone
 * else's code. The same shapes are the backend's JSON and the cached snapshot.
 */
package com.brivofen.data.referral

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReferralLinks(val web: String? = null, val play: String? = null)

/** Days granted for a paid plan of [periodDays]: to the inviter and to the invited friend. */
@Serializable
data class ReferralReward(val periodDays: Int, val referrerDays: Int, val refereeDays: Int)

/**
 * Friends who entered the code ([attributed]) and who paid ([paid]); days earned in total and this
 * year against the yearly cap (0: none); days owed back after refunds ([debtDays]).
 */
@Serializable
data class ReferralStats(
    val attributed: Int = 0,
    val paid: Int = 0,
    val daysTotal: Int = 0,
    val daysThisYear: Int = 0,
    val yearCap: Int = 0,
    val debtDays: Int = 0,
)

/** Whether this account may still enter a friend's code, and whether doing so earns a bonus. */
@Serializable
data class ReferralInvited(val canClaim: Boolean = false, val bonusAvailable: Boolean = false)

@Serializable
sealed interface ReferralProgram {
    /** Not read yet. */
    @Serializable
    @SerialName("unknown")
    data object Unknown : ReferralProgram

    @Serializable
    @SerialName("disabled")
    data object Disabled : ReferralProgram

    @Serializable
    @SerialName("enabled")
    data class Enabled(
        val code: String? = null,
        val links: ReferralLinks? = null,
        val canInvite: Boolean = false,
        val referrerRewardsPaused: Boolean = false,
        val rewards: List<ReferralReward> = emptyList(),
        val stats: ReferralStats = ReferralStats(),
        val invited: ReferralInvited = ReferralInvited(),
        /** The friend's bonus days by plan id. */
        val refereeBonusByPlan: Map<String, Int> = emptyMap(),
    ) : ReferralProgram {
        val codeDisplay: String? get() = code?.let(ReferralCode::display)

        /** The most days a friend can get, or null when no plan gives any. */
        val maxRefereeDays: Int? get() = rewards.maxOfOrNull { it.refereeDays }?.takeIf { it > 0 }

        /** The most days the inviter can get, or null when no plan gives any. */
        val maxReferrerDays: Int? get() = rewards.maxOfOrNull { it.referrerDays }?.takeIf { it > 0 }

        /** A friend's bonus days on [planId], or null when that plan gives none. */
        fun refereeBonusFor(planId: String): Int? = refereeBonusByPlan[planId]?.takeIf { it > 0 }
    }
}

enum class ReferralLoadError { NETWORK, SERVER, RATE_LIMITED }

/** The programme held for the signed-in account; [eligible] is false where the account may not take part. */
data class ReferralState(
    val program: ReferralProgram = ReferralProgram.Unknown,
    val eligible: Boolean = true,
    val error: ReferralLoadError? = null,
    val refreshing: Boolean = false,
)

/** A calendar date the backend names (month 1-12). */
data class ReferralDate(val year: Int, val month: Int, val day: Int)

/** Where a claimed code came from. */
@Serializable
enum class ReferralClaimSource { MANUAL, APP_LINK }

/** A code that reached the app from outside, waiting for the user to claim it. */
@Serializable
data class ReferralIncomingCode(val code: String, val source: ReferralClaimSource)

enum class ReferralRefusal { INVALID_CODE, CODE_NOT_FOUND, OWN_CODE, ALREADY_ATTRIBUTED, NOT_ELIGIBLE, PROGRAM_DISABLED, NOT_AVAILABLE }

enum class ReferralRetryReason { RATE_LIMITED, SIGN_IN_REQUIRED, TEMPORARILY_UNAVAILABLE, NETWORK, SERVER }

/** The friend's bonus [days] on the plan [planId]. */
@Serializable
data class ReferralPlanBonus(val planId: String, val days: Int)

sealed interface ReferralClaimResult {
    /** [newlyAttributed]: this claim tied the account to the inviter (not a repeat of the same code). */
    @Serializable
    data class Applied(val newlyAttributed: Boolean, val bonusByPlan: List<ReferralPlanBonus> = emptyList()) : ReferralClaimResult
    data class Refused(val reason: ReferralRefusal) : ReferralClaimResult
    data class RetryLater(val reason: ReferralRetryReason, val retryAfterSeconds: Long? = null) : ReferralClaimResult
}
