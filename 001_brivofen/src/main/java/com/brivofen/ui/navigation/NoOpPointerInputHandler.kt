/*
 * A pointer input handler whose body returns at once, so it observes and consumes no pointer
 * events.
 */
package com.brivofen.ui.navigation

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object NoOpPointerInputHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = Unit
}
