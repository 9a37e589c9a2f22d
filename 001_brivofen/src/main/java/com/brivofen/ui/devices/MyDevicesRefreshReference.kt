/*
 * Wraps a view model as a zero-argument function value, so that invoking it runs that view model's
 * refresh.
 */
package com.brivofen.ui.devices

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [MyDevicesViewModel.refresh]. */
private class MyDevicesRefreshReference(viewModel: MyDevicesViewModel) :
    FunctionReferenceImpl(0, viewModel, MyDevicesViewModel::class.java, "refresh", "refresh()V", 0),
    Function0<Any?> {
    /**
     * The receiver cast succeeds because the receiver is always the viewModel passed to the
     * constructor.
     */
    fun refreshDevices() {
        (receiver as MyDevicesViewModel).refresh()
    }

    override fun invoke() {
        refreshDevices()
    }
}
