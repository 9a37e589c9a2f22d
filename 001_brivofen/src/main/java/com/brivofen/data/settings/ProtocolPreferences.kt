package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The VPN protocol the user asks for; [AUTO] lets the app choose at each connect. */
enum class ProtocolPreference {
    AUTO,
    XRAY,
    HYSTERIA2,
    MASQUE;

    /** The preference that applies when MASQUE is or is not offered: a stored MASQUE falls back to [AUTO]. */
    fun effective(masqueOffered: Boolean): ProtocolPreference =
        if (this == MASQUE && !masqueOffered) AUTO else this

    /** The protocol name a multi-hop route is allocated for. */
    fun toMultiHopValue(): String = name.lowercase()
}

/** The chosen [ProtocolPreference], stored by name; [ProtocolPreference.AUTO] until one is chosen. */
class ProtocolPreferences(private val store: PreferencesStore) {

    val protocolFlow: Flow<ProtocolPreference> = store.stringFlow(KEY_PROTOCOL).map { name ->
        ProtocolPreference.entries.firstOrNull { it.name == name } ?: ProtocolPreference.AUTO
    }

    suspend fun setProtocol(value: ProtocolPreference) = store.putString(KEY_PROTOCOL, value.name)

    private companion object {
        const val KEY_PROTOCOL = "protocol"
    }
}
