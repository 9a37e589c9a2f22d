package com.brivofen.ui.products

import androidx.compose.runtime.compositionLocalOf

/** Whether payment options are offered; false unless provided otherwise. */
val LocalPaymentsOffered = compositionLocalOf { false }
