package com.brivofen.ui.di

import com.brivofen.data.settings.AutoConnectPreferences
import com.brivofen.data.settings.BiometricPreferences
import com.brivofen.data.settings.HapticsPreferences
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.ThemePreferences
import com.brivofen.data.settings.VaultDnsPreferences

/** The settings stores surfaced on [UiGraph]. */
class UiSettingsStores(
    val siteBypassPreferences: SiteBypassPreferences,
    val themePreferences: ThemePreferences,
    val hapticsPreferences: HapticsPreferences,
    val autoConnectPreferences: AutoConnectPreferences,
    val biometricPreferences: BiometricPreferences,
    val protocolPreferences: ProtocolPreferences,
    val vaultDnsPreferences: VaultDnsPreferences,
)
