package com.brivofen.ui.support

import com.brivofen.data.diagnostics.DiagnosticJournal
import com.brivofen.vpn.VpnConnectionState

/**
 * The state rendered by the support screen.
 *
 * @property connectionState Current VPN connection state.
 * @property lastError The last recorded error, or null.
 * @property loggingEnabled Whether logging is enabled.
 * @property journal The diagnostic journal.
 * @property versionName App version name.
 */
class SupportScreenState(
    val connectionState: VpnConnectionState,
    val lastError: SupportLastError?,
    val loggingEnabled: Boolean,
    val journal: DiagnosticJournal,
    val versionName: String,
)
