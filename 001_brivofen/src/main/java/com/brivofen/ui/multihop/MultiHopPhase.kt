package com.brivofen.ui.multihop

/** Top-level render phase of the multi-hop screen. */
internal enum class MultiHopPhase { Error, Loading, Content }
