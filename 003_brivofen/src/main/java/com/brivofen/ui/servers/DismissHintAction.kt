/*
 * Wraps the nudges' hint dismissal as a no-argument function value.
 */
package com.brivofen.ui.servers

import com.brivofen.ui.main.FreeAllowanceNudges

private class DismissHintAction(
    private val nudges: FreeAllowanceNudges,
) : () -> Unit {
    override fun invoke() = nudges.dismissHint()
}
