package com.brivofen.ui.auth

import com.brivofen.ui.platform.CredentialSaveResult
import com.brivofen.ui.platform.CredentialSaver

/**
 * State and action for saving credentials: the last save [result], whether a save is in
 * progress, and the callback that performs the save with a given [CredentialSaver].
 */
internal data class CredentialSaveUi(
    val result: CredentialSaveResult?,
    val saving: Boolean,
    val onSave: (CredentialSaver) -> Unit
)
