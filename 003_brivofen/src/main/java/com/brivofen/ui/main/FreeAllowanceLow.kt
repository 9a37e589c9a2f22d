package com.brivofen.ui.main

import androidx.compose.runtime.internal.StabilityInferred

/** Event signalling that the free data allowance is running low for the month identified by [monthKey]. */
@StabilityInferred(parameters = 1)
data class FreeAllowanceLow(val remainingBytes: Long, val monthKey: Long)
