/*
 * Collects refused-connect VPN errors, publishing each with a timestamp as the shared last error
 * before logging a VPN warning.
 */
package com.brivofen.ui.support

import com.brivofen.core.error.AppError
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import kotlinx.coroutines.flow.FlowCollector

/** Records a refused connect — sets the last error and logs one warning. */
internal object RefusalRecorder : FlowCollector<AppError.Vpn> {
    override suspend fun emit(value: AppError.Vpn) {
        DiagnosticEventRecorder._lastError.value = SupportLastError(
            timeMillis = nowMillis(),
            appError = value,
            message = value.message,
        )
        // The type field falls back to "?" when the error's class has no simple name, as for
        // anonymous classes.
        DiagnosticLog.warning(
            DiagnosticCategory.VPN,
            "Connect refused before dialling",
            linkedMapOf("code" to value.code, "type" to (value::class.simpleName ?: "?")),
        )
    }
}
