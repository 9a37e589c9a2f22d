package com.brivofen.ui.push

import com.brivofen.data.push.PushRegistrar

/**
 * Push dependencies exposed to the UI: the [registrar] that syncs registration and the stream of
 * notification [taps].
 */
interface PushGraph {
    /**
     * Its syncIfNeeded is launched with FOREGROUND on every ON_RESUME.
     */
    val registrar: PushRegistrar
    val taps: PushTapEvents
}
