package com.brivofen.ui.di

import com.brivofen.data.realdelay.RealDelaySweeper
import com.brivofen.data.realdelay.RealDelayTracker

/** Holds the real-delay tracker and sweeper. */
data class RealDelayGraph(
    val tracker: RealDelayTracker,
    val sweeper: RealDelaySweeper,
)
