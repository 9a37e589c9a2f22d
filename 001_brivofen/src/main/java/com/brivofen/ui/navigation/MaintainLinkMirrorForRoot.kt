package com.brivofen.ui.navigation

import com.brivofen.ui.di.UiGraph

/** Runs the endpoint resolver's link-mirror maintenance; never returns normally. */
internal suspend fun maintainLinkMirrorForRoot(graph: UiGraph): Nothing {
    // Declared Nothing, so code after this call is unreachable unless it throws.
    graph.apiEndpointResolver.maintainLinkMirror()
}
