package com.brivofen.ui.platform.tunnel

import java.util.concurrent.CountDownLatch

internal class CoreLaunch {
    @field:Volatile
    var spawnFailure: Throwable? = null

    @field:Volatile
    var cancelled = false

    /** The spawned process, null until one is set. */
    @Volatile
    var child: Process? = null

    val launched = CountDownLatch(1)

    val started = CountDownLatch(1)

    /** Counts both latches down and forcibly destroys the child, if there is one. */
    fun release() {
        // Counting both down wakes threads waiting on either latch, whatever stage the launch
        // reached.
        launched.countDown()
        started.countDown()
        child?.runCatching { toHandle().destroyForcibly() }
    }
}
