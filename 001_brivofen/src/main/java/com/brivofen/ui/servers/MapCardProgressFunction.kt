/*
 * Exposes a MapCardMorph receiver as a function reference whose invoke reads its current progress.
 */
package com.brivofen.ui.servers

import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound callable reference to [MapCardMorph.progress]. */
internal class MapCardProgressFunction(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    MapCardMorph::class.java,
    "progress",
    "progress()F",
    0,
) {
    /**
     * The cast throws ClassCastException when the receiver is not a MapCardMorph.
     */
    fun invoke(): Float = (receiver as MapCardMorph).progress()
}
