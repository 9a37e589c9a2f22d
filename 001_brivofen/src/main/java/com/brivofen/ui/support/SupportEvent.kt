/*
 * Closed set of support section outcomes: a share with its result, a clear, or a failed report.
 */
package com.brivofen.ui.support

sealed interface SupportEvent {
    data class Shared(val outcome: ShareOutcome) : SupportEvent
    data object Cleared : SupportEvent
    data object ReportFailed : SupportEvent
}
