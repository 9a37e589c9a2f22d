package com.brivofen.ui.referral

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

/**
 * The dialog's keystroke sink. The [State] is read on every emission so that edits always go
 * through the latest actions.
 */
internal class ReferralClaimEditedCollector(
    private val currentActions: State<ReferralClaimDialogActions>,
) : FlowCollector<String> {
    /**
     * The typed text is ignored; only the fact of an edit reaches onEdited.
     */
    override suspend fun emit(value: String) {
        currentActions.value.onEdited()
    }
}
