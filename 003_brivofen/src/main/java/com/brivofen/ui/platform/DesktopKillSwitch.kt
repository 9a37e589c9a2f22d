/*
 * Keeps the desktop system proxy pinned to a dead local port when the core is lost and the user's
 * switch allows it, and lowers that hold again when it is no longer wanted. followSwitch runs a
 * collector that copies the persisted setting into switchOn and reports a flip to OFF during a
 * hold through a callback. onCoreLostLocked chooses, for each core loss, whether to keep, engage
 * or release the hold, and its caller must already hold the tunnel lock. Raising and lowering go
 * through hold and lower, which flip _blocking and write a diagnostic entry in the VPN category.
 */
package com.brivofen.ui.platform

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.settings.KillSwitchPreferences
import com.brivofen.ui.platform.tunnel.DesktopTunnel
import com.brivofen.ui.util.UiLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The desktop OS Kill Switch. While it holds, the system proxy stays pointed at the dead local port,
 * so traffic that can no longer reach the core cannot leave through the proxy either.
 */
class DesktopKillSwitch(
    private val preferences: KillSwitchPreferences,
) {
    /** Whether the desktop OS Kill Switch holds the system proxy on a dead port right now. */
    private val _blocking = MutableStateFlow(false)
    /**
     * Read-only view of _blocking, so only this class raises or lowers the mark while outside
     * collectors still see each change.
     */
    val blocking: StateFlow<Boolean> = _blocking.asStateFlow()

    /** The persisted switch, without repeats. */
    private val switchedOn: Flow<Boolean> =
        preferences.settingsFlow.map { it.isKillSwitchEnabled }.distinctUntilChanged()

    /**
     * The live desktop switch, kept current from [KillSwitchPreferences.settingsFlow] by [followSwitch].
     * Defaults OFF, so a switch the user has not enabled never holds the proxy on failure.
     */
    @Volatile
    private var switchOn: Boolean = false

    /** Whether [notePartial] has journaled this incident. Cleared on [hold]. */
    @Volatile
    private var partialJournaled = false

    /** Whether the desktop OS Kill Switch is blocking the system proxy right now. */
    fun isBlocking(): Boolean = _blocking.value

    /** The tunnel is held on failure only when the switch is on AND the tunnel can actually be held. */
    fun holdsOnFailure(tunnel: DesktopTunnel): Boolean = switchOn && tunnel.canHold

    /** Holds the tunnel, raises the mark if it is not raised yet, and journals the hold. */
    fun hold(tunnel: DesktopTunnel, reason: String) {
        // The tunnel is held on every call, even when the mark is already raised; only the warning
        // log is skipped on repeats, and a WARNING journal entry is still written each time.
        tunnel.hold()
        // Resetting here lets a partial hold that belongs to this new hold be journaled once
        // again.
        partialJournaled = false
        if (!_blocking.value) {
            _blocking.value = true
            UiLog.w("DesktopKillSwitch: holding the system proxy on the dead port ($reason)")
        }
        journal(DiagnosticLevel.WARNING, "held" to reason)
    }

    /** Stops the tunnel, then lowers the hold. */
    fun release(tunnel: DesktopTunnel, reason: String) {
        // The tunnel is stopped even when no hold stands; lower then returns early, so that
        // release writes no journal entry.
        tunnel.stop()
        lower("released" to reason)
    }

    /** Lowers the mark and journals the release WITHOUT touching the tunnel. */
    fun markReleased(reason: String, vararg extra: Pair<String, String>) {
        @Suppress("SpreadOperator")
        lower("released" to reason, *extra)
    }

    /**
     * Called under the caller's tunnel lock.
     *
     * Returns whether a fresh hold was engaged.
     */
    fun onCoreLostLocked(tunnel: DesktopTunnel, loss: CoreLoss, detail: String): Boolean {
        // While the walk runs or a hold already stands, the tunnel is only kept held and a partial hold noted.
        if (loss.walkRunning || isBlocking()) {
            // A stopped tunnel is put back on hold, and false is returned because no fresh hold
            // was engaged.
            if (!tunnel.isRunning) tunnel.hold()
            // A partial hold is noted only when the core still answers and a hold already stands,
            // so a walk without a standing hold writes nothing.
            if (loss.coreAlive && isBlocking()) notePartial(detail)
            return false
        }

        // A fresh hold needs a connection, a dead core, the switch ON and a tunnel that can hold;
        // the same loss with the switch OFF falls through.
        if (loss.connected && !loss.coreAlive && holdsOnFailure(tunnel)) {
            hold(tunnel, CORE_LOST)
            return true
        }

        // With connected=true, coreAlive=false, the switch OFF and a running tunnel, neither
        // condition holds, so the tunnel is left untouched and false is returned.
        if (!tunnel.isRunning || (loss.coreAlive && loss.connected)) {
            release(tunnel, CORE_LOST_SWITCH_OFF)
        }
        return false
    }

    /**
     * Lowers a standing hold when the switch goes off. A RUNNING walk owns the tunnel, so only the mark is
     * lowered; otherwise the tunnel is released too.
     */
    fun releaseForSwitchOff(tunnel: DesktopTunnel, walkRunning: Boolean) {
        // With no standing hold there is nothing to lower, and the tunnel is not stopped either.
        if (!isBlocking()) return

        if (walkRunning) {
            markReleased(SWITCH_OFF, "walk" to "running")
        } else {
            release(tunnel, SWITCH_OFF)
        }
    }

    /** Lowers the mark and journals the release, when one is held. */
    private fun lower(vararg fields: Pair<String, String>) {
        // This guard makes a second release journal nothing, so each hold produces a single
        // release entry.
        if (!_blocking.value) return

        _blocking.value = false
        journal(DiagnosticLevel.INFO, *fields)
    }

    /**
     * Journals, once per hold, that the hold is partial: the cores still answer while a new primary
     * network escapes it.
     */
    private fun notePartial(detail: String) {
        // The flag is cleared only by hold, so repeated losses during one hold journal the partial
        // state once.
        if (partialJournaled) return

        partialJournaled = true

        UiLog.w("DesktopKillSwitch: a new primary network escapes the hold ($detail)")

        journal(DiagnosticLevel.WARNING, "held" to "partial", "reason" to STEERING_LOST)
    }

    /**
     * Applies every switch flip to [switchOn] and journals it; a flip to OFF while a hold stands calls
     * [onSwitchedOffWhileHolding].
     */
    fun followSwitch(scope: CoroutineScope, onSwitchedOffWhileHolding: suspend () -> Unit) {
        scope.launch {
            // The first value is applied and journaled even when it equals the default OFF; after
            // that, only real flips get through.
            switchedOn.collect { on ->
                switchOn = on
                journal(DiagnosticLevel.INFO, "on" to on.toString())
                // The callback runs inside the collector, so the next flip is not handled until it
                // returns.
                if (!on && isBlocking()) onSwitchedOffWhileHolding()
            }
        }
    }

    private fun journal(level: DiagnosticLevel, vararg fields: Pair<String, String>) {
        // linkedMapOf keeps the fields in the order they were passed; if two fields share a key,
        // the later value wins.
        DiagnosticLog.log(level, DiagnosticCategory.VPN, "Kill Switch", linkedMapOf(*fields))
    }

    /**
     * These are the reason codes written as the held or released value in journal entries.
     */
    companion object {
        const val CORE_LOST = "core_lost"

        const val STEERING_LOST = "steering_lost"

        const val WALK_FAILED = "walk_failed"

        const val DISCONNECT = "disconnect"

        const val SESSION_END = "session_end"

        const val SWITCH_OFF = "switch_off"

        const val UPDATE = "update"

        const val RECONNECTED = "reconnected"

        const val WALK_FAILED_SWITCH_OFF = "walk_failed_switch_off"

        const val CORE_LOST_SWITCH_OFF = "core_lost_switch_off"
    }
}
