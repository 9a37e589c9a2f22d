/*
 * Carries five parameterless callbacks so a page receives them as one value.
 */
package com.brivofen.ui.splittunneling

internal data class PolicyPageActions(
    val onBack: () -> Unit,
    val onApplyRequested: () -> Unit,
    val onImportRequested: () -> Unit,
    val onOpenSites: () -> Unit,
    val onOpenIps: () -> Unit
)
