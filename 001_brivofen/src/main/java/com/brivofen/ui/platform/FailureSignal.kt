/*
 * Lists six signal kinds, NONE first; the constants carry no data or behaviour.
 */
package com.brivofen.ui.platform

internal enum class FailureSignal {
    NONE,

    SPAWN_STALL,

    SILENT_STALL,

    INTERCEPTED,

    NO_TRAFFIC,

    NEUTRAL,
}
