package com.brivofen.ui.servers

import com.brivofen.data.VpnServer
import com.brivofen.data.workingset.WorkingSetDocument

/**
 * Returns the server list unchanged; the document is ignored.
 */
internal suspend fun List<VpnServer>.watchForMovedNodesTransform(
    document: WorkingSetDocument,
): List<VpnServer> = this
