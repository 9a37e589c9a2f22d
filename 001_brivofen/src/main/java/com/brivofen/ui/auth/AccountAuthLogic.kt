package com.brivofen.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.data.auth.AccountNumber
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.CreatedAccount
import com.brivofen.ui.platform.CredentialSaveResult
import com.brivofen.ui.platform.CredentialSaver
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Account-number authentication: log in with an existing number, or create a new account whose
 * number is shown once and must be confirmed as saved before the account creation is completed.
 */
class AccountAuthViewModel(
    private val authRepository: AuthRepository,
) : ViewModel() {

    /**
     * Entry leads to LoggingIn, or Creating then Created then Finalizing; failures return to Entry
     * or Created.
     */
    sealed class Phase {
        /** Login / create entry. */
        data object Entry : Phase()
        /** Logging in with an account number. */
        data object LoggingIn : Phase()
        /** Creating an account. */
        data object Creating : Phase()
        /** Account created. Holds the grouped number to display once. */
        data class Created(val groupedNumber: String) : Phase()
        /** User confirmed; completing the account creation. */
        data class Finalizing(val groupedNumber: String) : Phase()
    }

    private val _phase = MutableStateFlow<Phase>(Phase.Entry)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    private val _input = MutableStateFlow("")
    val input: StateFlow<String> = _input.asStateFlow()

    private val _error = MutableStateFlow<AppError?>(null)
    val error: StateFlow<AppError?> = _error.asStateFlow()

    private val _savedConfirmed = MutableStateFlow(false)
    val savedConfirmed: StateFlow<Boolean> = _savedConfirmed.asStateFlow()

    private val _credentialSaveState = MutableStateFlow<CredentialSaveResult?>(null)
    val credentialSaveState: StateFlow<CredentialSaveResult?> = _credentialSaveState.asStateFlow()

    private val _isSavingCredential = MutableStateFlow(false)
    val isSavingCredential: StateFlow<Boolean> = _isSavingCredential.asStateFlow()

    /** Last-used account number, or null if none is remembered. */
    private val _lastUsedAccount = MutableStateFlow<String?>(null)
    val lastUsedAccount: StateFlow<String?> = _lastUsedAccount.asStateFlow()

    /**
     * Set only on successful creation and never cleared here.
     */
    private var createdAccount: CreatedAccount? = null

    init {
        viewModelScope.launch { _lastUsedAccount.value = authRepository.lastUsedAccountNumber() }
    }

    fun onInputChange(value: String) {
        // Keeps digits only and at most 64 of them; any edit clears the current error.
        _input.value = value.filter { it in '0'..'9' }.take(64)
        _error.value = null
    }

    fun login() {
        // Only starts from Entry, so a second tap during login or creation is a no-op.
        if (_phase.value != Phase.Entry) return
        val normalized = AccountNumber.normalize(_input.value)
        if (!AccountNumber.isValid(normalized)) {
            _error.value = AppError.Auth.InvalidAccountNumber
            return
        }
        startLogin(normalized)
    }

    /**
     * One-tap login for the remembered last-used account.
     */
    fun loginFromHistory() {
        if (_phase.value != Phase.Entry) return
        val raw = _lastUsedAccount.value ?: return
        startLogin(raw)
    }

    /** Forgets the remembered last-used account. */
    fun forgetLastUsedAccount() {
        // Cleared locally first so the UI hides it at once; the stored value is forgotten
        // asynchronously.
        _lastUsedAccount.value = null
        viewModelScope.launch { authRepository.forgetLastUsedAccountNumber() }
    }

    private fun startLogin(normalized: String) {
        _error.value = null
        _phase.value = Phase.LoggingIn
        viewModelScope.launch {
            // The login itself runs uncancellably; the profile fetch afterwards does not.
            val result = withContext(NonCancellable) { authRepository.loginWithAccountNumber(normalized) }
            // On success the phase stays LoggingIn; nothing here moves it on.
            result
                .onSuccess { authRepository.getUserProfile() }
                .onFailure { e ->
                    _phase.value = Phase.Entry
                    _error.value = e.toAppError()
                }
        }
    }

    fun createAccount() {
        if (_phase.value != Phase.Entry) return
        _error.value = null
        _phase.value = Phase.Creating
        viewModelScope.launch {
            authRepository.createAccountNumberAccount()
                .onSuccess { created ->
                    createdAccount = created
                    // Reset for each new account so an earlier confirmation or save result does
                    // not carry over.
                    _savedConfirmed.value = false
                    _credentialSaveState.value = null
                    // Normalized first, then grouped, for display only; the raw number stays in
                    // createdAccount.
                    _phase.value = Phase.Created(AccountNumber.group(AccountNumber.normalize(created.accountNumber)))
                }
                .onFailure { e ->
                    _phase.value = Phase.Entry
                    _error.value = e.toAppError()
                }
        }
    }

    /** Toggles the user's explicit "I have saved this number" confirmation. */
    fun setSavedConfirmed(value: Boolean) {
        _savedConfirmed.value = value
    }

    /**
     * Opt-in offer-to-save. Saves the just-created account number under its own RAW value
     * as both username and password — the SAME value the normal `loginWithAccountNumber(raw)` flow
     * authenticates with, so a later autofill fill logs in normally. On a confirmed save this also
     * ticks the "I have saved this number" checkbox (the save fulfils that confirmation).
     */
    fun saveToPasswordManager(saver: CredentialSaver) {
        // Ignored while a save is running or after a confirmed save; any other result allows
        // another attempt.
        if (_isSavingCredential.value || _credentialSaveState.value == CredentialSaveResult.Saved) return
        val raw = createdAccount?.let { AccountNumber.normalize(it.accountNumber) } ?: return
        _isSavingCredential.value = true
        viewModelScope.launch {
            try {
                val result = saver.save(raw, raw)
                _credentialSaveState.value = result
                if (result == CredentialSaveResult.Saved) {
                    _savedConfirmed.value = true
                }
            } finally {
                // In finally so the in-flight flag clears even if save throws or the coroutine is
                // cancelled.
                _isSavingCredential.value = false
            }
        }
    }

    /**
     * User confirmed they saved the number. Completes the account creation uncancellably, then
     * fetches the user profile; on failure the created phase is shown again with the error.
     */
    fun confirmSaved() {
        // Only acts from Created, so repeated taps while Finalizing are ignored; it does not check
        // savedConfirmed itself.
        val current = _phase.value as? Phase.Created ?: return
        val account = createdAccount ?: return
        _error.value = null
        _phase.value = Phase.Finalizing(current.groupedNumber)
        viewModelScope.launch {
            // Runs under NonCancellable so completion finishes even if viewModelScope is cancelled
            // when the ViewModel is cleared; the profile fetch after it can still be cancelled.
            val persisted = withContext(NonCancellable) { authRepository.completeAccountCreation(account) }
            persisted
                .onSuccess { authRepository.getUserProfile() }
                .onFailure { e ->
                    _phase.value = current
                    _error.value = e.toAppError()
                }
        }
    }

}
