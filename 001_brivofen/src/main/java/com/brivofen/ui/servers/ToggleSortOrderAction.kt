package com.brivofen.ui.servers

/** Sort-order toggle callback for the servers list top bar. */
internal class ToggleSortOrderAction(private val receiver: ServersViewModel) : () -> Unit {
    /**
     * Each call delegates to toggleSortOrder; this class keeps no state.
     */
    override fun invoke() = receiver.toggleSortOrder()
}
