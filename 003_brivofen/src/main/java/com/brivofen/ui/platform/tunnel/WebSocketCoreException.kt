/*
 * Wraps an IOException so WebSocket core failures stay IOExceptions, with a prefixed message.
 */
package com.brivofen.ui.platform.tunnel

import java.io.IOException

internal class WebSocketCoreException(cause: IOException) :
    IOException("WebSocket core: ${cause.message}", cause)
