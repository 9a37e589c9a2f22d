package com.brivofen.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * The system locale's language tag, read once and remembered.
 */
@Composable
fun rememberUiLocaleTag(): String = remember { currentLocaleTag() }
