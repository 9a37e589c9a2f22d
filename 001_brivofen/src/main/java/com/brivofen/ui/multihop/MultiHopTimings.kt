package com.brivofen.ui.multihop

/** Dwell per profile in the combined-hop sample. */
internal const val RECOMMEND_SAMPLE_MS = 300L

/** Ceiling on waiting for the exit country's camera servers. */
private const val EXIT_CAMERA_SERVERS_TIMEOUT_MS = 8000L
