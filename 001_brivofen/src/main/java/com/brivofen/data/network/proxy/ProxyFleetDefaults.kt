package com.brivofen.data.network.proxy

/**
 * The built-in endpoint lists used when the build or the environment sets none (the `local`
 * environment uses none). The proxy directory is served by the service's own hosts; the build
 * names no bootstrap forwarders.
 */
object ProxyFleetDefaults {
    /** The proxy-directory sources of the dev or the production service, CSV. */
    fun directoryPrimaryCsv(dev: Boolean): String =
        if (dev) "https://dev.service.example/directory/endpoints.csv" else "https://service.example/directory/endpoints.csv"

    /** The bootstrap forwarders, CSV: none are built in. */
    fun bootstrapForwardersCsv(dev: Boolean): String = ""
}
