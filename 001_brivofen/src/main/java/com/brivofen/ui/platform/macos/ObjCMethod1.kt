package com.brivofen.ui.platform.macos

import com.sun.jna.Callback
import com.sun.jna.Pointer

/** An Objective-C method taking a single object argument. */
fun interface ObjCMethod1 : Callback {
    /**
     * Matches the `"v@:@"` encoding: receiver, selector, then the one object argument.
     */
    fun invoke(self: Pointer?, selector: Pointer?, argument: Pointer?)
}
