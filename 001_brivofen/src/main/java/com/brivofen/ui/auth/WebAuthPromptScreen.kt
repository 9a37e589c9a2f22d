/*
 * Shows the sign-in screen as one of two stages: an account-number entry stage, or a panel for a
 * newly created account. Which stage shows depends on the phase of the account view model. The
 * view model's flows are read into local values, and these decide the stage, whether system back
 * is blocked, and which error banner appears. Web and device sign-in go to the caller's callbacks,
 * while login, account creation and credential saving call view model methods directly. The
 * caller's loading flag and error are combined with the view model state, and the view model error
 * wins the banner slot.
 */
package com.brivofen.ui.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorBanner
import com.brivofen.data.auth.AccountNumber
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnScreenPadding

/**
 * The isLoading and error parameters belong to the caller's web sign-in, separate from the account
 * view model's own phase and error; onBack and onDeviceSignIn are passed on unchanged and may be
 * null.
 */
@Composable
fun WebAuthPromptScreen(
    isLoading: Boolean,
    error: String?,
    onSignInClick: () -> Unit,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onDeviceSignIn: (() -> Unit)? = null,
) {
    // Each collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so
    // these values stop updating while the screen is in the background.
    val accountVm = rememberAccountAuthViewModel()
    val phase by accountVm.phase.collectAsStateWithLifecycle()
    val input by accountVm.input.collectAsStateWithLifecycle()
    val accountError by accountVm.error.collectAsStateWithLifecycle()
    val savedConfirmed by accountVm.savedConfirmed.collectAsStateWithLifecycle()
    val lastUsedAccount by accountVm.lastUsedAccount.collectAsStateWithLifecycle()
    val credentialSaveResult by accountVm.credentialSaveState.collectAsStateWithLifecycle()
    val isSavingCredential by accountVm.isSavingCredential.collectAsStateWithLifecycle()
    val reduced = LocalReducedMotion.current

    // System back does nothing while the created account number is on screen.
    val blockSystemBack = phase is AccountAuthViewModel.Phase.Created ||
        phase is AccountAuthViewModel.Phase.Finalizing
    // The empty lambda consumes the back event; in every other phase the handler is disabled and
    // back goes to the outer handlers.
    BackHandler(enabled = blockSystemBack) { }

    // The number exists only in Created and Finalizing; any other phase gives an empty string, and
    // only the created panel reads it.
    val groupedNumber = when (val p = phase) {
        is AccountAuthViewModel.Phase.Created -> p.groupedNumber
        is AccountAuthViewModel.Phase.Finalizing -> p.groupedNumber
        else -> ""
    }
    // This Boolean, not the phase itself, is the AnimatedContent target, so moving from Entry to
    // LoggingIn or Creating stays in the entry stage with no stage animation.
    val isCreatedStage = phase is AccountAuthViewModel.Phase.Created ||
        phase is AccountAuthViewModel.Phase.Finalizing

    // An invalid-account-number error on input that is not yet a valid number is shown
    // inline by the entry stage, so it is kept out of the top banner.
    val accountFormattedOk = AccountNumber.isValid(input)
    // For example, with phase Entry, half-typed input that fails isValid and an
    // InvalidAccountNumber error, the error shows inline and the banner gets null; if the input
    // passes isValid, the same error goes to the banner.
    val isInlineFormatError = phase is AccountAuthViewModel.Phase.Entry &&
        accountError is AppError.Auth.InvalidAccountNumber &&
        !accountFormattedOk

    val bannerAccountError: AppError? = accountError?.takeIf { !isInlineFormatError }
    // The entry controls count as busy while the web sign-in is loading or in any phase other than
    // Entry, such as LoggingIn or Creating.
    val entryBusy = isLoading || phase !is AccountAuthViewModel.Phase.Entry

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AuthBackground),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = VpnScreenPadding.horizontal()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The reduced-motion flag is passed into the transition so it can take it into
            // account.
            AnimatedContent(
                targetState = isCreatedStage,
                modifier = Modifier.fillMaxSize(),
                transitionSpec = { webAuthPromptTransition(reduced, this) },
                label = "authStage",
            ) { onCreated ->
                if (!onCreated) {
                    AuthEntryStage(
                        input = input,
                        showInvalidFormat = isInlineFormatError,
                        entryBusy = entryBusy,
                        isLoggingIn = phase is AccountAuthViewModel.Phase.LoggingIn,
                        isCreating = phase is AccountAuthViewModel.Phase.Creating,
                        isWebLoading = isLoading,
                        lastUsedAccount = lastUsedAccount,
                        onInputChange = accountVm::onInputChange,
                        onLogin = accountVm::login,
                        onLoginFromHistory = accountVm::loginFromHistory,
                        onForgetHistory = accountVm::forgetLastUsedAccount,
                        onCreate = accountVm::createAccount,
                        onWebSignIn = onSignInClick,
                        onDeviceSignIn = onDeviceSignIn,
                    )
                } else {
                    // Created shows the number with the save actions; Finalizing keeps the same
                    // panel with the continue button busy.
                    AccountCreatedPanel(
                        groupedNumber = groupedNumber,
                        isFinalizing = phase is AccountAuthViewModel.Phase.Finalizing,
                        savedConfirmed = savedConfirmed,
                        onSavedConfirmedChange = accountVm::setSavedConfirmed,
                        onContinue = accountVm::confirmSaved,
                        credentialSave = CredentialSaveUi(
                            result = credentialSaveResult,
                            saving = isSavingCredential,
                            onSave = accountVm::saveToPasswordManager,
                        ),
                    )
                }
            }
        }

        // It is placed after the column inside the Box, so it is drawn on top of the stage
        // content.
        AuthBackAffordance(
            onBack = onBack,
            isCreatedStage = isCreatedStage,
            modifier = Modifier.align(Alignment.TopStart),
        )

        // At most one banner shows: the caller's error appears only when there is no banner
        // account error.
        when {
            bannerAccountError != null -> AppErrorBanner(
                error = bannerAccountError,
                modifier = Modifier.align(Alignment.TopCenter),
            )
            error != null -> AppErrorBanner(
                message = error,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }
    }
}
