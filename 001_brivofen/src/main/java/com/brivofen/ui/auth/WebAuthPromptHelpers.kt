/*
 * Supplies the pieces an account sign-in screen is built from: one-line readers that unwrap State
 * and MutableState values, setters that write them back, a crossfade for stage changes, and a
 * composable body. The body reads phase and the other State arguments during composition, so view
 * model updates recompose it. A createdStage flag picks either the account-created panel or the
 * entry stage. Actions in either panel go to accountVm methods, except web and device sign-in,
 * which call the caller's lambdas.
 */
package com.brivofen.ui.auth

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.platform.CredentialSaveResult

// Top-level helpers for the web auth prompt screen: small state readers and writers, the stage
// transition, and the body shown once the screen's stage is chosen.
private fun webAuthPromptCredentialSaveResult(credentialSaveResult: State<CredentialSaveResult>) = credentialSaveResult.value
/**
 * Each reader returns the holder's current value. Called inside a composable, that read subscribes
 * the caller, so a later write to the same holder recomposes it.
 */
private fun webAuthPromptSavingCredential(savingCredential: State<Boolean>) = savingCredential.value
private fun webAuthPromptPhase(phase: State<AccountAuthViewModel.Phase>) = phase.value
private fun webAuthPromptSavedConfirmed(savedConfirmed: State<Boolean>) = savedConfirmed.value
private fun webAuthPromptInput(input: State<String>) = input.value
private fun webAuthPromptLastUsedAccount(lastUsedAccount: State<String?>) = lastUsedAccount.value
private fun showForgetDialog(showForgetDialog: MutableState<Boolean>) = showForgetDialog.value
/**
 * Setters take the MutableState itself rather than a copied Boolean, so the write reaches the
 * shared holder and every composable that read it.
 */
private fun setShowForgetDialog(showForgetDialog: MutableState<Boolean>, value: Boolean) { showForgetDialog.value = value }
private fun showReplaceDialog(showReplaceDialog: MutableState<Boolean>) = showReplaceDialog.value
private fun setShowReplaceDialog(showReplaceDialog: MutableState<Boolean>, value: Boolean) { showReplaceDialog.value = value }
private fun fieldFocused(fieldFocused: MutableState<Boolean>) = fieldFocused.value
private fun setFieldFocused(fieldFocused: MutableState<Boolean>, value: Boolean) { fieldFocused.value = value }
private fun slidesPausedByUser(slidesPausedByUser: MutableState<Boolean>) = slidesPausedByUser.value
private fun setSlidesPausedByUser(slidesPausedByUser: MutableState<Boolean>, value: Boolean) { slidesPausedByUser.value = value }
private fun opening(opening: MutableState<Boolean>) = opening.value
/**
 * Public, unlike the other setters here, so code in other files can write the opening flag.
 */
fun setOpening(opening: MutableState<Boolean>, value: Boolean) { opening.value = value }
private fun userDragging(userDragging: State<Boolean>) = userDragging.value

// Plain crossfade between stages; the fade spec honours reduced motion.
internal fun webAuthPromptTransition(reduced: Boolean, animatedContentScope: AnimatedContentTransitionScope<*>): ContentTransform =
    fadeIn(fadeSpec(300, reduced)) togetherWith
        /**
         * togetherWith starts both fades at once. With the same spec on each side, the outgoing
         * and incoming stages overlap and finish together instead of playing one after the other.
         */
        fadeOut(fadeSpec(300, reduced))

/**
 * Holds no state of its own beyond the remembered method references. Every value shown comes from
 * the State arguments or from plain flags the caller computed, such as entryBusy, isLoading and
 * isInlineFormatError.
 */
@Composable
private fun webAuthPromptContent(groupedNumber: String, accountVm: AccountAuthViewModel, isInlineFormatError: Boolean, entryBusy: Boolean, isLoading: Boolean, onSignInClick: () -> Unit, onDeviceSignIn: () -> Unit, phase: State<AccountAuthViewModel.Phase>, savedConfirmed: State<Boolean>, credentialSaveResult: State<CredentialSaveResult>, savingCredential: State<Boolean>, input: State<String>, lastUsedAccount: State<String?>, animatedContentScope: AnimatedContentScope, createdStage: Boolean) {
    // createdStage picks the panel; phase is read in either branch, so Finalizing drives
    // isFinalizing here while LoggingIn and Creating drive the entry stage flags.
    if (createdStage) {
        // Each callback is wrapped in remember keyed on accountVm, so the same bound reference
        // object survives recompositions. A new one is made only when a different view model
        // instance is passed in.
        AccountCreatedPanel(
            groupedNumber = groupedNumber,
            isFinalizing = webAuthPromptPhase(phase) is AccountAuthViewModel.Phase.Finalizing,
            savedConfirmed = webAuthPromptSavedConfirmed(savedConfirmed),
            onSavedConfirmedChange = remember(accountVm) { accountVm::setSavedConfirmed },
            onContinue = remember(accountVm) { accountVm::confirmSaved },
            credentialSave = CredentialSaveUi(
                result = webAuthPromptCredentialSaveResult(credentialSaveResult),
                saving = webAuthPromptSavingCredential(savingCredential),
                onSave = remember(accountVm) { accountVm::saveToPasswordManager },
            ),
        )
    } else
            AuthEntryStage(
                input = webAuthPromptInput(input),
                showInvalidFormat = isInlineFormatError,
                entryBusy = entryBusy,
                isLoggingIn = webAuthPromptPhase(phase) is AccountAuthViewModel.Phase.LoggingIn,
                isCreating = webAuthPromptPhase(phase) is AccountAuthViewModel.Phase.Creating,
                isWebLoading = isLoading,
                lastUsedAccount = webAuthPromptLastUsedAccount(lastUsedAccount),
                onInputChange = remember(accountVm) { accountVm::onInputChange },
                onLogin = remember(accountVm) { accountVm::login },
                onLoginFromHistory = remember(accountVm) { accountVm::loginFromHistory },
                onForgetHistory = remember(accountVm) { accountVm::forgetLastUsedAccount },
                onCreate = remember(accountVm) { accountVm::createAccount },
                onWebSignIn = onSignInClick,
                onDeviceSignIn = onDeviceSignIn,
            )
}
