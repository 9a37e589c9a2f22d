package com.brivofen.ui.platform.tunnel

import com.brivofen.core.error.EngineBlockKind
import java.io.IOException

/**
 * A failed core launch, with the [EngineBlockKind] it was classified as and the OS error code, if any.
 */
internal class CoreLaunchException(
    val kind: EngineBlockKind,
    val osErrorCode: Int?,
    message: String,
) : IOException(message)
