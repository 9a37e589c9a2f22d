package com.brivofen.ui.platform

import androidx.compose.runtime.Composable

/** This target has no platform credential store, so no saver is provided. */
@Composable
internal fun rememberCredentialSaver(): CredentialSaver? = null
