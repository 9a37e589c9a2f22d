package com.brivofen.ui.haptics

/**
 * The discrete haptic moments the connection flow calls for.
 */
enum class ConnectionHaptic {
    /** Tapped the connect button. */
    CONNECT_TAP,
    /** Tapped the disconnect button. */
    DISCONNECT_TAP,
    /** The connection reached `Connected`. */
    CONNECTED,
    /** A connect attempt failed. */
    FAILED,
}
