/*
 * The referral programme of the signed-in account and the claiming of a friend's code.
 *
 * A code that cannot be claimed now (signed out, or the backend asks to retry later) is kept in
 * the pending store; after the next sign-in it comes back through [incomingCodes] so the claim
 * form opens with it. Signing out drops the held programme and its snapshot.
 */
package com.brivofen.data.referral

import com.brivofen.data.auth.ApiJson
import com.brivofen.data.trial.ApiAnswer
import com.brivofen.data.trial.SignInState
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ReferralRepository(
    private val api: ReferralApi,
    private val snapshotStore: ReferralSnapshotStore,
    private val introStore: ReferralIntroStore,
    private val pendingReferrals: PendingReferralStore,
    private val authRepository: SignInState,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(
        snapshotStore.read()?.let { ReferralState(program = it.program, eligible = it.eligible) } ?: ReferralState(),
    )
    val state: StateFlow<ReferralState> = _state.asStateFlow()

    val introSeen: StateFlow<Boolean> = introStore.seen.stateIn(scope, SharingStarted.Eagerly, introStore.isSeen())

    private val incoming = MutableStateFlow<ReferralIncomingCode?>(null)

    /** Codes waiting for the user: one kept from a signed-out or postponed claim, offered again after sign-in. */
    val incomingCodes: Flow<ReferralIncomingCode> = incoming.filterNotNull()

    private var readAt: TimeSource.Monotonic.ValueTimeMark? = null
    private var refreshJob: Job? = null

    init {
        scope.launch {
            authRepository.isLoggedIn.collect { signedIn ->
                if (signedIn) {
                    pendingReferrals.read()?.let { incoming.value = it }
                } else {
                    readAt = null
                    _state.value = ReferralState()
                    snapshotStore.clear()
                }
            }
        }
    }

    suspend fun markIntroSeen() = introStore.markSeen()

    /** Reads the programme unless a read is younger than [STALE_AFTER]. */
    fun refreshIfStale(): Job? {
        if (readAt?.let { it.elapsedNow() < STALE_AFTER } == true) return null
        refreshJob?.takeIf { it.isActive }?.let { return it }
        return scope.launch { refresh() }.also { refreshJob = it }
    }

    /** Reads the programme; a failure keeps the held one and names the error. */
    suspend fun refresh() {
        if (!authRepository.isLoggedIn.value) return
        _state.update { it.copy(refreshing = true) }
        val answer = try {
            api.program()
        } catch (e: CancellationException) {
            _state.update { it.copy(refreshing = false) }
            throw e
        } catch (e: Exception) {
            null
        }
        val read = answer?.takeIf { it.ok }
            ?.let { runCatching { ApiJson.decodeFromJsonElement(ReferralProgramDto.serializer(), it.body) }.getOrNull() }
        if (!authRepository.isLoggedIn.value) return
        if (read != null) {
            readAt = TimeSource.Monotonic.markNow()
            _state.value = ReferralState(program = read.program, eligible = read.eligible)
            snapshotStore.write(read)
        } else {
            val error = when {
                answer == null -> ReferralLoadError.NETWORK
                answer.status == 429 -> ReferralLoadError.RATE_LIMITED
                else -> ReferralLoadError.SERVER
            }
            _state.update { it.copy(error = error, refreshing = false) }
        }
    }

    /**
     * Claims the code found in [input] for the signed-in account. An applied claim drops a pending
     * copy of that code and re-reads the programme (the claim form and stats change).
     */
    suspend fun claim(input: String, source: ReferralClaimSource): ReferralClaimResult {
        val code = ReferralCode.extract(input) ?: return ReferralClaimResult.Refused(ReferralRefusal.INVALID_CODE)
        if (!authRepository.isLoggedIn.value) return ReferralClaimResult.RetryLater(ReferralRetryReason.SIGN_IN_REQUIRED)
        val answer = try {
            api.claim(code, source)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return ReferralClaimResult.RetryLater(ReferralRetryReason.NETWORK)
        }
        val result = answer.claimResult()
        if (result !is ReferralClaimResult.RetryLater && pendingReferrals.read()?.code == code) pendingReferrals.clear()
        if (result is ReferralClaimResult.Applied) {
            readAt = null
            refresh()
        }
        return result
    }

    /** Keeps [code], whose claim came back as [result], to be offered again after the next sign-in. */
    @Suppress("UNUSED_PARAMETER")
    suspend fun keepClaimForLater(code: String, source: ReferralClaimSource, result: ReferralClaimResult.RetryLater) {
        pendingReferrals.save(ReferralIncomingCode(code, source))
    }

    /**
     * Offers a code from outside: signed in, it is claimed at once; signed out, it is kept for the
     * next sign-in. True once the code is dealt with (claimed, refused or kept), false when the
     * claim must be retried and the code should stay where it came from.
     */
    suspend fun offerPendingCodeAndAwait(code: String, source: ReferralClaimSource): Boolean {
        if (!authRepository.isLoggedIn.value) {
            stage(ReferralIncomingCode(code, source))
            return true
        }
        return claim(code, source) !is ReferralClaimResult.RetryLater
    }

    /** Keeps a code that arrived while signed out for the next sign-in. */
    suspend fun stageSignedOutReferralCode(incomingCode: ReferralIncomingCode) {
        val taken = incoming.value
        incoming.value = null
        if (taken != null && pendingReferrals.read() == taken) pendingReferrals.clear()
        stage(incomingCode)
    }

    /** The code offered through [incomingCodes] has been taken up (or dropped) by the UI. */
    fun consumeIncomingCode() {
        val taken = incoming.value ?: return
        incoming.value = null
        scope.launch { if (pendingReferrals.read() == taken) pendingReferrals.clear() }
    }

    private suspend fun stage(code: ReferralIncomingCode) {
        ReferralCode.extract(code.code)?.let { pendingReferrals.save(code.copy(code = it)) }
    }

    private fun ApiAnswer.claimResult(): ReferralClaimResult {
        if (ok) {
            return runCatching { ApiJson.decodeFromJsonElement(ReferralClaimResult.Applied.serializer(), body) }
                .getOrElse { ReferralClaimResult.RetryLater(ReferralRetryReason.SERVER) }
        }
        ReferralRefusal.entries.firstOrNull { it.name.equals(errorCode, ignoreCase = true) }
            ?.let { return ReferralClaimResult.Refused(it) }
        val reason = when (status) {
            429 -> ReferralRetryReason.RATE_LIMITED
            401 -> ReferralRetryReason.SIGN_IN_REQUIRED
            503 -> ReferralRetryReason.TEMPORARILY_UNAVAILABLE
            else -> ReferralRetryReason.SERVER
        }
        return ReferralClaimResult.RetryLater(reason, retryAfterSeconds)
    }

    private companion object {
        val STALE_AFTER = 5.minutes
    }
}
