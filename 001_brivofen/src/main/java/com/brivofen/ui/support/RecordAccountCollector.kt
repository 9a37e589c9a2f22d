/*
 * Writes one AUTH-category "Account" log entry for each emitted pair of user and paired flag:
 * pseudonymized user and device ids, the lowercased account type and the flag.
 */
package com.brivofen.ui.support

import com.brivofen.data.auth.UserInfo
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticIds
import com.brivofen.data.diagnostics.DiagnosticLog

import kotlinx.coroutines.flow.FlowCollector

/** Logs the account state with pseudonymized user and device ids. */
private object RecordAccountCollector : FlowCollector<Pair<UserInfo?, Boolean>> {
    override suspend fun emit(value: Pair<UserInfo?, Boolean>) {
        // The user can be null. Any lookup that yields null is logged as "none" instead of
        // failing.
        val (it, scoped) = value
        // linkedMapOf keeps insertion order, so fields always log as user, device, account,
        // paired.
        DiagnosticLog.info(
            DiagnosticCategory.AUTH,
            "Account",
            linkedMapOf(
                "user" to (DiagnosticIds.pseudonymize(it?.userId) ?: "none"),
                "device" to (DiagnosticIds.pseudonymize(it?.deviceId) ?: "none"),
                "account" to (it?.accountType?.name?.lowercase() ?: "none"),
                "paired" to scoped.toString(),
            ),
        )
    }
}
