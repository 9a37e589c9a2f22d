/*
 * Holds what the support screen renders, from VPN state and last error to the journal, version and
 * whether files can be shared.
 */
package com.brivofen.ui.support

import com.brivofen.data.diagnostics.DiagnosticJournal
import com.brivofen.vpn.VpnConnectionState

class SupportScreenState(
    val connectionState: VpnConnectionState,
    val lastError: SupportLastError?,
    val loggingEnabled: Boolean,
    val journal: DiagnosticJournal,
    val versionName: String,
    val canShareFiles: Boolean,
)
