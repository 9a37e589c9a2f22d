/*
 * An IOException from a tunnel probe that flags suspected interception or a deadline cutting it
 * short.
 */
package com.brivofen.ui.platform.tunnel

import java.io.IOException

class TunnelProbeException(
    message: String,
    val interceptionSuspected: Boolean,
    val truncatedByDeadline: Boolean = false,
) : IOException(message)
