package com.brivofen.ui.platform.macos

import com.sun.jna.Callback
import com.sun.jna.Pointer

/**
 * `observeValueForKeyPath:ofObject:change:context:` — Cocoa's key-value
 * observation delivers every notification through this ONE method:
 *
 * ```
 * - (void)observeValueForKeyPath:(NSString *)keyPath
 *                       ofObject:(id)object
 *                         change:(NSDictionary *)change
 *                        context:(void *)context;
 * ```
 */
fun interface ObjCKeyValueObserver : Callback {
    /**
     * The first two parameters are the receiver and the selector, which every Objective-C method
     * implementation receives before its declared arguments.
     */
    fun invoke(
        self: Pointer?,
        selector: Pointer?,
        keyPath: Pointer?,
        observed: Pointer?,
        change: Pointer?,
        context: Pointer?,
    )
}
