package com.brivofen.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * No consent step on this platform; the gate admits immediately.
 */
@Composable
fun rememberVpnSessionGate(): VpnSessionGate = remember {
    // The granted callback runs synchronously on the calling thread.
    VpnSessionGate { granted -> granted() }
}
