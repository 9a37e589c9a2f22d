package com.brivofen.ui.main

/** Outcome of [tunnelPlanVerdict]. */
internal sealed interface TunnelPlanVerdict {
    /** No live tunnel stands in the way of the plan. */
    data object Open : TunnelPlanVerdict

    /** The tunnel is still changing, or its server is not known yet. */
    data object Unsettled : TunnelPlanVerdict

    /** The live tunnel runs on [serverId], which the plan does not admit. */
    data class Closed(val serverId: String) : TunnelPlanVerdict
}
