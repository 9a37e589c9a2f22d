package com.brivofen.ui.support

import com.brivofen.data.settings.SiteBypassSettings
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each [SiteBypassSettings] emitted by [source] to a summary map of the route mode,
 * the custom domain and IP target counts, and the Russian-services bypass flag.
 */
internal class SettingsFlow(
    private val source: Flow<SiteBypassSettings>,
) : Flow<LinkedHashMap<String, String>> {
    override suspend fun collect(collector: FlowCollector<LinkedHashMap<String, String>>) {
        source.collect { settings ->
            collector.emit(
                linkedMapOf(
                    "mode" to settings.routeMode.name.lowercase(Locale.ROOT),
                    "domains" to settings.customDomains.size.toString(),
                    "ips" to settings.ipTargets.size.toString(),
                    "russianServicesDirect" to settings.bypassRussianServices.toString(),
                )
            )
        }
    }
}
