package com.brivofen.ui.platform.tunnel

import java.io.IOException

/**
 * The core stalled at [stage].
 */
internal class CoreStallException(
    /** Which stage stalled. */
    val stage: Stage,
    message: String,
    val clipped: Boolean = false,
) : IOException(message) {
    /**
     * The only two stages a stall is reported for.
     */
    enum class Stage { SPAWN, SILENT }
}
