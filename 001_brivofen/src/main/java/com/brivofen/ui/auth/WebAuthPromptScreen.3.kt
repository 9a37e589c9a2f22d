package com.brivofen.ui.auth

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.account_auth_forget_confirm
import com.brivofen.ui.resources.account_auth_forget_message
import com.brivofen.ui.resources.account_auth_forget_title
import com.brivofen.ui.resources.account_auth_replace_confirm
import com.brivofen.ui.resources.account_auth_replace_message
import com.brivofen.ui.resources.account_auth_replace_title
import org.jetbrains.compose.resources.stringResource

@Composable
private fun AuthEntryStage(
    input: String,
    showInvalidFormat: Boolean,
    entryBusy: Boolean,
    isLoggingIn: Boolean,
    isCreating: Boolean,
    isWebLoading: Boolean,
    lastUsedAccount: String,
    onInputChange: (String) -> Unit,
    onLogin: () -> Unit,
    onLoginFromHistory: () -> Unit,
    onForgetHistory: () -> Unit,
    onCreate: () -> Unit,
    onWebSignIn: () -> Unit,
    onDeviceSignIn: () -> Unit
) {
    // The page count is Int.MAX_VALUE, so in practice the slides never run out of pages to advance
    // to.
    val pagerState = rememberPagerState(initialPage = InfinitePagerStart) { Int.MAX_VALUE }
    // Dialog visibility and the user's pause are saveable, so they survive configuration changes.
    var showForgetDialog by rememberSaveable { mutableStateOf(false) }
    var showReplaceDialog by rememberSaveable { mutableStateOf(false) }
    // Focus is not saved; after recreation it reads false until the field reports focus again.
    var fieldFocused by remember { mutableStateOf(false) }
    var slidesPausedByUser by rememberSaveable { mutableStateOf(false) }

    // Slides stop advancing while a dialog is open, the field is focused or the user paused them.
    AutoAdvanceSlides(
        pagerState = pagerState,
        paused = showForgetDialog || showReplaceDialog || fieldFocused || slidesPausedByUser
    )

    // Forgetting history runs only after the user confirms, and the dialog closes after the
    // callback.
    if (showForgetDialog) {
        AccountHistoryConfirmDialog(
            title = stringResource(Res.string.account_auth_forget_title),
            message = stringResource(Res.string.account_auth_forget_message),
            confirmLabel = stringResource(Res.string.account_auth_forget_confirm),
            onConfirm = {
                onForgetHistory()
                showForgetDialog = false
            },
            onDismiss = { showForgetDialog = false },
        )
    }
    // Creating an account asks for confirmation first, because it replaces the remembered account.
    if (showReplaceDialog) {
        AccountHistoryConfirmDialog(
            title = stringResource(Res.string.account_auth_replace_title),
            message = stringResource(Res.string.account_auth_replace_message),
            confirmLabel = stringResource(Res.string.account_auth_replace_confirm),
            onConfirm = {
                onCreate()
                showReplaceDialog = false
            },
            onDismiss = { showReplaceDialog = false },
        )
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The fourth and seventh actions open the dialogs instead of calling onForgetHistory and
        // onCreate directly; keep the arguments in constructor order.
        authEntryStageContent(
            pagerState,
            AuthEntryInputs(
                input,
                showInvalidFormat,
                entryBusy,
                isLoggingIn,
                isCreating,
                isWebLoading,
                lastUsedAccount
            ),
            AuthEntryActions(
                onInputChange,
                onLogin,
                onLoginFromHistory,
                { showForgetDialog = true },
                onWebSignIn,
                onDeviceSignIn,
                { showReplaceDialog = true },
            ),
            { fieldFocused = it },
            { slidesPausedByUser = it },
        )
    }
}
