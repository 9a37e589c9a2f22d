package com.brivofen.ui.main

/**
 * Prompt to claim the free allowance, and whether a claim is in progress.
 */
data class FreeClaimPrompt(val allowanceBytes: Long, val claiming: Boolean = false)
