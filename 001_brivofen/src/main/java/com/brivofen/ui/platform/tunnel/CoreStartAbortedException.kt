package com.brivofen.ui.platform.tunnel

import java.io.IOException

/**
 * The core start was aborted.
 */
internal class CoreStartAbortedException(
    message: String = "the core start was aborted",
) : IOException(message)
