/*
 * Claiming the free whitelist allowance: once per window for an account, and once per device
 * where the platform names the device. The user consents once; after that a tap on a free xdrive
 * row claims at once. A refusal starts a cooldown for this run (until the device's window resets,
 * an hour, or open-ended) during which the free offer stays hidden. The monthly "allowance running low" prompt is dealt
 * once per window, marked here too.
 */
package com.brivofen.data.whitelist

import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.trial.failure
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Device evidence sent with a free claim, so one device claims once per window. */
fun interface WhitelistFreeDeviceSignals {
    /** A stable id of this device, or null where the platform offers none. */
    suspend fun deviceId(): String?

    companion object {
        /** No signals (desktop). */
        val none = WhitelistFreeDeviceSignals { null }
    }
}

sealed interface WhitelistFreeClaimResult {
    data object Claimed : WhitelistFreeClaimResult

    /** [error]: WhitelistFreeDeviceUsed, WhitelistFreeNotApplicable or WhitelistFreeUnavailable. */
    data class Refused(val error: AppError.Vpn) : WhitelistFreeClaimResult
    data class Failed(val error: AppError) : WhitelistFreeClaimResult
}

class WhitelistFreeClaims(
    private val api: WhitelistFreeClaimApi,
    private val signals: WhitelistFreeDeviceSignals,
    private val preferencesStore: PreferencesStore,
    private val quota: WhitelistQuotaRepository,
    private val isLoggedIn: StateFlow<Boolean>,
    /** Re-reads the entitlements that a claim changes. */
    private val rereadStore: suspend () -> Unit,
) {
    private val _refusedUntil = MutableStateFlow<Long?>(null)

    /** End of this run's refusal cooldown in epoch seconds (Long.MAX_VALUE: open-ended), or null. */
    val refusedUntil: StateFlow<Long?> = _refusedUntil.asStateFlow()

    /** The signed-in account is on the free plan and no claim covers this window. */
    fun claimNeeded(): Boolean {
        val held = quota.state.value ?: return false
        return isLoggedIn.value && held.isFreePlan &&
            held.freeAllowance?.claimNeededAt(Clock.System.now().epochSeconds) == true
    }

    /** The size of the free allowance, as the quota names it. */
    fun allowanceBytes(): Long = quota.state.value?.freeAllowance?.limitBytes ?: DEFAULT_ALLOWANCE_BYTES

    fun hasConsent(): Boolean = preferencesStore.getBoolean(KEY_CONSENT, false)

    suspend fun recordConsent() = preferencesStore.putBoolean(KEY_CONSENT, true)

    /** Claims this window's allowance; a grant re-reads the quota and the entitlements. */
    suspend fun claim(): WhitelistFreeClaimResult {
        val result = try {
            val answer = api.claim(signals.deviceId())
            when {
                answer.ok -> WhitelistFreeClaimResult.Claimed
                else -> when (answer.errorCode) {
                    "device_used" -> WhitelistFreeClaimResult.Refused(
                        AppError.Vpn.WhitelistFreeDeviceUsed(answer.body["resetsAt"]?.jsonPrimitive?.longOrNull),
                    )
                    "not_applicable" -> WhitelistFreeClaimResult.Refused(AppError.Vpn.WhitelistFreeNotApplicable)
                    "unavailable" -> WhitelistFreeClaimResult.Refused(AppError.Vpn.WhitelistFreeUnavailable)
                    else -> WhitelistFreeClaimResult.Failed(answer.failure())
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            WhitelistFreeClaimResult.Failed(e.toAppError())
        }
        when (result) {
            is WhitelistFreeClaimResult.Claimed -> {
                _refusedUntil.value = null
                quota.refresh()
                rereadStore()
            }
            is WhitelistFreeClaimResult.Refused -> noteRefusal(result.error)
            is WhitelistFreeClaimResult.Failed -> Unit
        }
        return result
    }

    /**
     * Starts the cooldown for [error]: a used device until its window resets (for good when the
     * backend named no reset), an unavailable allowance for [UNAVAILABLE_COOLDOWN_SECONDS].
     */
    fun noteRefusal(error: AppError.Vpn) {
        val until = when (error) {
            is AppError.Vpn.WhitelistFreeDeviceUsed -> error.resetsAtEpochSeconds ?: Long.MAX_VALUE
            AppError.Vpn.WhitelistFreeUnavailable -> Clock.System.now().epochSeconds + UNAVAILABLE_COOLDOWN_SECONDS
            else -> return
        }
        _refusedUntil.value = until
    }

    /** True once for [monthKey] (the window's start): the low-allowance prompt may be shown. */
    suspend fun takeLowAllowancePrompt(monthKey: Long): Boolean {
        if (preferencesStore.getString(KEY_LOW_PROMPT)?.toLongOrNull() == monthKey) return false
        preferencesStore.putString(KEY_LOW_PROMPT, monthKey.toString())
        return true
    }

    private companion object {
        const val KEY_CONSENT = "whitelist_free_consent"
        const val KEY_LOW_PROMPT = "whitelist_free_low_prompt_month"
        const val DEFAULT_ALLOWANCE_BYTES = 100_000_000L
        const val UNAVAILABLE_COOLDOWN_SECONDS = 3_600L
    }
}
