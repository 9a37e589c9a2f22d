/*
 * Continuation that holds the label, the last result and three spill slots for
 * HomeContentMapFlow's suspending collect. invokeSuspend records the result and calls collect
 * again with itself.
 */
package com.brivofen.ui.navigation;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Resumption state for the suspending collect of the mapped home-content flow. */
public final class HomeContentMapContinuation extends ContinuationImpl {
    Object result;

    int label;

    final HomeContentMapFlow owner;

    Object spill0;

    Object spill1;

    Object spill2;

    public HomeContentMapContinuation(HomeContentMapFlow owner, Continuation<Object> completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // The result is stored before re-entry so that collect can read the resumed value.
        this.result = result;
        // The sign bit marks the call as a resumption rather than a fresh collect.
        label |= Integer.MIN_VALUE;
        return owner.collect(null, this);
    }
}
