package com.brivofen.ui.whitelist

import androidx.compose.runtime.Stable
import androidx.compose.runtime.compositionLocalOf
import com.brivofen.ui.main.FreeAllowanceOffer
import kotlinx.coroutines.flow.StateFlow

/**
 * Injected entry point for the free allowance: the caller supplies the live [offer] read and the
 * [connect] side effect.
 */
@Stable
class FreeAllowanceEntry internal constructor(
    val offer: StateFlow<FreeAllowanceOffer?>,
    val connect: () -> Unit,
)

/**
 * [FreeAllowanceEntry] for the current composition; null by default.
 */
val LocalFreeAllowanceEntry = compositionLocalOf<FreeAllowanceEntry?> { null }
