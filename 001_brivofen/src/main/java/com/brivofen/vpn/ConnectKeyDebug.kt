package com.brivofen.vpn

/**
 * Switch for the connect-path debug output (the cores' own log lines among it). Set once at
 * start-up; off until then.
 */
object ConnectKeyDebug {
    @Volatile
    var enabled: Boolean = false
}
