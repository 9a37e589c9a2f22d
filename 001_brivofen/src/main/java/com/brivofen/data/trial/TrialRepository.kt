/*
 * The account's free trial: whether one can be started (and for how many days), the running or
 * ended trial, and the start itself. The backend allows one trial per account (and per device);
 * a second start comes back refused with its reason. A sign-in or sign-out begins a new session:
 * the state is dropped and read again for the new account.
 */
package com.brivofen.data.trial

import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.data.auth.ApiJson
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Device evidence sent with a trial start, so one device cannot start trials on many accounts. */
fun interface TrialDeviceSignals {
    /** The app store's install transaction id, or null where the platform has none. */
    suspend fun installTransactionId(): String?

    companion object {
        /** No signals (desktop). */
        val none = TrialDeviceSignals { null }
    }
}

/** A platform attestation of this install, sent with a trial start; the billing repository provides it. */
fun interface InstallAttestTokenSource {
    /** The token, or null where the platform attests nothing. */
    suspend fun installAttestToken(): String?
}

enum class TrialStatus { RUNNING, ENDED }

/** A trial the account has started. */
data class TrialRecord(val status: TrialStatus, val startedAt: Instant, val endsAt: Instant)

/** A trial the account may start, lasting [days]. */
data class TrialOffer(val days: Int)

/** Why the backend refused to start a trial. */
enum class TrialRefusal { NOT_AVAILABLE, DISABLED, APP_REQUIRED, ALREADY_USED, HAS_SUBSCRIPTION, DEVICE_USED, INVALID_REQUEST }

sealed interface TrialStartResult {
    data class Started(val record: TrialRecord) : TrialStartResult
    data class Refused(val reason: TrialRefusal) : TrialStartResult
    data class Failed(val error: AppError) : TrialStartResult
}

/**
 * [session] counts sign-ins and sign-outs, so screens can drop what they held for the previous
 * account. [settled] turns true with the first successful read of the session; [readFailed] tells
 * the last read failed. [seenActiveThisProcess] stays true once a running trial was seen.
 */
data class TrialUiState(
    val session: Int = 0,
    val offer: TrialOffer? = null,
    val record: TrialRecord? = null,
    val starting: Boolean = false,
    val settled: Boolean = false,
    val readFailed: Boolean = false,
    val seenActiveThisProcess: Boolean = false,
) {
    /** An offer is held and no trial was started yet. */
    val canOfferStart: Boolean get() = offer != null && record == null
}

class TrialRepository(
    private val api: TrialApi,
    private val installTxId: TrialDeviceSignals,
    private val installAttestTokens: InstallAttestTokenSource,
    private val authRepository: SignInState,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(TrialUiState())
    val state: StateFlow<TrialUiState> = _state.asStateFlow()

    private var readAt: TimeSource.Monotonic.ValueTimeMark? = null
    private var refreshJob: Job? = null

    init {
        scope.launch {
            authRepository.isLoggedIn.drop(1).collect {
                readAt = null
                _state.update { held -> TrialUiState(session = held.session + 1, seenActiveThisProcess = held.seenActiveThisProcess) }
            }
        }
    }

    /** Reads the trial unless a read of this session is younger than [STALE_AFTER]; returns the read started, if any. */
    fun refreshIfStale(): Job? {
        if (readAt?.let { it.elapsedNow() < STALE_AFTER } == true) return null
        refreshJob?.takeIf { it.isActive }?.let { return it }
        return scope.launch { refresh() }.also { refreshJob = it }
    }

    /** Reads the trial; a failed read keeps what is held and sets readFailed. */
    suspend fun refresh() {
        if (!authRepository.isLoggedIn.value) return
        val session = _state.value.session
        val dto = try {
            api.status().takeIf { it.ok }?.let { ApiJson.decodeFromJsonElement(TrialDto.serializer(), it.body) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (_state.value.session != session) return
        if (dto == null) {
            _state.update { it.copy(readFailed = true) }
            return
        }
        readAt = TimeSource.Monotonic.markNow()
        val record = dto.record()
        _state.update {
            it.copy(
                offer = dto.days?.takeIf { dto.status == "available" }?.let(::TrialOffer),
                record = record,
                settled = true,
                readFailed = false,
                seenActiveThisProcess = it.seenActiveThisProcess || record?.status == TrialStatus.RUNNING,
            )
        }
    }

    /** Starts the trial. A refusal withdraws the offer, and the next read asks again. */
    suspend fun start(): TrialStartResult {
        val session = _state.value.session
        _state.update { it.copy(starting = true) }
        val result = try {
            val answer = api.start(installTxId.installTransactionId(), installAttestTokens.installAttestToken())
            val record = answer.takeIf { it.ok }
                ?.let { ApiJson.decodeFromJsonElement(TrialDto.serializer(), it.body).record() }
            when {
                record != null -> TrialStartResult.Started(record)
                else -> refusalOf(answer.errorCode)?.let { TrialStartResult.Refused(it) }
                    ?: TrialStartResult.Failed(answer.failure())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            TrialStartResult.Failed(e.toAppError())
        }
        if (_state.value.session != session) return result
        if (result !is TrialStartResult.Failed) readAt = null
        _state.update {
            when (result) {
                is TrialStartResult.Started -> it.copy(
                    starting = false, offer = null, record = result.record, settled = true, seenActiveThisProcess = true,
                )
                is TrialStartResult.Refused -> it.copy(starting = false, offer = null)
                is TrialStartResult.Failed -> it.copy(starting = false)
            }
        }
        return result
    }

    private fun TrialDto.record(): TrialRecord? {
        val status = when (status) {
            "running" -> TrialStatus.RUNNING
            "ended" -> TrialStatus.ENDED
            else -> return null
        }
        return TrialRecord(status, Instant.fromEpochSeconds(startedAt ?: return null), Instant.fromEpochSeconds(endsAt ?: return null))
    }

    private fun refusalOf(code: String?): TrialRefusal? = TrialRefusal.entries.firstOrNull { it.name.equals(code, ignoreCase = true) }

    private companion object {
        val STALE_AFTER = 5.minutes
    }
}
