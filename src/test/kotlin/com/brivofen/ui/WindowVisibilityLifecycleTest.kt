/*
 * Drives a WindowVisibilityLifecycleOwner through pairs of host lifecycle state and window phase,
 * mapped by DesktopMainWindow.lifecycleState, and records the state the owner reaches after each
 * move. A shown window follows the host, and a hiding or hidden one drops to CREATED. Once
 * DESTROYED, the owner stays there even when RESUMED with a shown window comes next.
 */
package com.brivofen.ui

import androidx.lifecycle.Lifecycle.State
import com.brivofen.ui.platform.DesktopMainWindow
import com.brivofen.ui.platform.DesktopMainWindow.Phase
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals

class WindowVisibilityLifecycleTest {

    @Test
    fun `a hiding or hidden window stops the screens below STARTED and the host caps a shown one`() {
        val states = mutableListOf<State>()
        // The whole sequence runs inside invokeAndWait on the Swing event thread, and the
        // assertion runs only after it returns.
        SwingUtilities.invokeAndWait {
            val owner = WindowVisibilityLifecycleOwner(State.INITIALIZED)
            for ((host, phase) in listOf(
                State.RESUMED to Phase.Shown,
                State.RESUMED to Phase.Hiding,
                State.RESUMED to Phase.Hidden,
                State.CREATED to Phase.Shown,
                State.DESTROYED to Phase.Shown,
                State.RESUMED to Phase.Shown,
            )) {
                owner.moveTo(DesktopMainWindow.lifecycleState(host, phase))
                states += owner.lifecycle.currentState
            }
        }
        assertEquals(
            listOf(State.RESUMED, State.CREATED, State.CREATED, State.CREATED, State.DESTROYED, State.DESTROYED),
            states,
        )
    }
}
