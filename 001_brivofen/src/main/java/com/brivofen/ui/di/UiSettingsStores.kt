package com.brivofen.ui.di

import com.brivofen.data.settings.AutoConnectPreferences
import com.brivofen.data.settings.BiometricPreferences
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.ThemePreferences
import com.brivofen.data.settings.VaultDnsPreferences

/** Concrete preference stores used by the UI. */
public class UiSettingsStores(
    public val siteBypassPreferences: SiteBypassPreferences,
    public val themePreferences: ThemePreferences,
    public val autoConnectPreferences: AutoConnectPreferences,
    public val biometricPreferences: BiometricPreferences,
    public val protocolPreferences: ProtocolPreferences,
    public val vaultDnsPreferences: VaultDnsPreferences,
)
