package com.brivofen.ui.servers

/** Re-ping-all callback for the servers list top bar. */
internal class RepingAllAction(private val receiver: ServersViewModel) : () -> Unit {
    /**
     * Each call delegates to repingAll; this class keeps no state.
     */
    override fun invoke() = receiver.repingAll()
}
