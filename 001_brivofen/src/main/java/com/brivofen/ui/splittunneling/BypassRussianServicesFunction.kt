/*
 * Wraps a SplitTunnelingViewModel's setBypassRussianServices as a one-argument Boolean callback,
 * so each call passes its value straight to that view model.
 */
package com.brivofen.ui.splittunneling

import kotlin.jvm.internal.FunctionReferenceImpl

private class BypassRussianServicesFunction(viewModel: SplitTunnelingViewModel) :
    FunctionReferenceImpl(1, viewModel, SplitTunnelingViewModel::class.java, "setBypassRussianServices", "setBypassRussianServices(Z)V", 0), (Boolean) -> Any? {
    /**
     * The receiver is the view model given to the constructor.
     */
    override fun invoke(p1: Boolean) {
        (receiver as SplitTunnelingViewModel).setBypassRussianServices(p1)
    }
}
