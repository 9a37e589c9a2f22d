/*
 * Defines a pointer input handler whose block returns immediately, so it sets up no gesture
 * detection.
 */
package com.brivofen.ui.push

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object NotificationInvitationCardPointerHandler : PointerInputEventHandler {
    // Handles no pointer events.
    override suspend fun PointerInputScope.invoke() {}
}
