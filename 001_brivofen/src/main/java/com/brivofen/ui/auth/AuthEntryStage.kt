/*
 * Builds the sign-in entry screen from an auto-advancing slide pager, a login field with a
 * last-used-account chip, and buttons for creating an account, web sign-in and, when supported,
 * device sign-in. It creates the screen's local state: the pager, two confirmation-dialog flags, a
 * focus flag and a user pause flag. It hands that state to an overload of AuthEntryStage that
 * draws the layout and writes back to the shared flags. The forget-history and create actions only
 * reach their callbacks after the user confirms in a dialog, and any open dialog, a focused field
 * or a user pause stops the slides.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.account_auth_forget_confirm
import com.brivofen.ui.resources.account_auth_forget_message
import com.brivofen.ui.resources.account_auth_forget_title
import com.brivofen.ui.resources.account_auth_replace_confirm
import com.brivofen.ui.resources.account_auth_replace_message
import com.brivofen.ui.resources.account_auth_replace_title
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun AuthEntryStage(
    input: String,
    showInvalidFormat: Boolean,
    entryBusy: Boolean,
    isLoggingIn: Boolean,
    isCreating: Boolean,
    isWebLoading: Boolean,
    lastUsedAccount: String?,
    onInputChange: (String) -> Unit,
    onLogin: () -> Unit,
    onLoginFromHistory: () -> Unit,
    onForgetHistory: () -> Unit,
    onCreate: () -> Unit,
    onWebSignIn: () -> Unit,
    onDeviceSignIn: (() -> Unit)?,
) {
    // The page-count lambda reports Int.MAX_VALUE pages, so the slides never reach a last page in
    // practice.
    val pagerState = rememberPagerState(initialPage = InfinitePagerStart) { Int.MAX_VALUE }
    // The dialog flags use rememberSaveable, so an open dialog stays open after the activity is
    // recreated.
    val showForgetDialog = rememberSaveable { mutableStateOf(false) }
    val showReplaceDialog = rememberSaveable { mutableStateOf(false) }
    // Plain remember means focus resets to false on recreation, which can let the slides resume if
    // nothing else pauses them.
    val fieldFocused = remember { mutableStateOf(false) }
    val slidesPausedByUser = rememberSaveable { mutableStateOf(false) }

    // Slides stop advancing while a dialog is open, the field is focused or the user paused them.
    AutoAdvanceSlides(
        pagerState = pagerState,
        paused = showForgetDialog.value || showReplaceDialog.value || fieldFocused.value || slidesPausedByUser.value
    )

    // Confirming runs onForgetHistory and then closes the dialog, while dismissing only closes it
    // and calls no callback.
    if (showForgetDialog.value) {
        AccountHistoryConfirmDialog(
            title = stringResource(Res.string.account_auth_forget_title),
            message = stringResource(Res.string.account_auth_forget_message),
            confirmLabel = stringResource(Res.string.account_auth_forget_confirm),
            onConfirm = {
                onForgetHistory()
                showForgetDialog.value = false
            },
            onDismiss = { showForgetDialog.value = false },
        )
    }
    // This dialog puts a confirmation step in front of onCreate; confirming calls it and then
    // clears the flag.
    if (showReplaceDialog.value) {
        AccountHistoryConfirmDialog(
            title = stringResource(Res.string.account_auth_replace_title),
            message = stringResource(Res.string.account_auth_replace_message),
            confirmLabel = stringResource(Res.string.account_auth_replace_confirm),
            onConfirm = {
                onCreate()
                showReplaceDialog.value = false
            },
            onDismiss = { showReplaceDialog.value = false },
        )
    }

    // The chip's forget button and the create button open the dialogs above through the shared
    // flags instead of calling onForgetHistory and onCreate directly.
    AuthEntryStage(
        pagerState = pagerState,
        slidesPausedByUser = slidesPausedByUser,
        input = input,
        onInputChange = onInputChange,
        showInvalidFormat = showInvalidFormat,
        entryBusy = entryBusy,
        onLogin = onLogin,
        lastUsedAccount = lastUsedAccount,
        onLoginFromHistory = onLoginFromHistory,
        showForgetDialog = showForgetDialog,
        isWebLoading = isWebLoading,
        onWebSignIn = onWebSignIn,
        onDeviceSignIn = onDeviceSignIn,
        fieldFocused = fieldFocused,
        isLoggingIn = isLoggingIn,
        showReplaceDialog = showReplaceDialog,
        onCreate = onCreate,
        isCreating = isCreating,
    )
}
