package com.brivofen.ui.platform.tunnel

import java.io.IOException

/**
 * The core process exited while the traffic check was still running.
 */
internal class CoreExitedException(message: String = "the core exited during the traffic check") : IOException(message)
