/*
 * Pairs a server with its pixel anchor offset and latitude/longitude coordinates.
 */
package com.brivofen.ui.servers

import androidx.compose.ui.geometry.Offset
import com.brivofen.data.VpnServer

internal data class CalloutTarget(
    val server: VpnServer,
    val anchorPx: Offset,
    val lat: Double,
    val lon: Double,
)
