/*
 * Forwards each subscription field map it receives to the diagnostic log as an info entry under
 * the SUBSCRIPTION category, with the message Subscription.
 */
package com.brivofen.ui.support

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import kotlinx.coroutines.flow.FlowCollector

/** Logs each emitted set of subscription fields. */
internal object SubscriptionCollector : FlowCollector<LinkedHashMap<String, String>> {
    override suspend fun emit(fields: LinkedHashMap<String, String>) {
        DiagnosticLog.info(DiagnosticCategory.SUBSCRIPTION, "Subscription", fields)
    }
}
