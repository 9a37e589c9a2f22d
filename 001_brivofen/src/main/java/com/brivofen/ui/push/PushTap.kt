package com.brivofen.ui.push

import com.brivofen.data.push.PushDestination

/**
 * A tapped push: the destination it leads to and the notification id it came from.
 */
data class PushTap(
    val destination: PushDestination,
    val nid: String,
)
