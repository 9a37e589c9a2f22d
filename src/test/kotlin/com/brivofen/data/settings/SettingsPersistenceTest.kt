/*
 * Checks that each settings class writes through DesktopPreferencesStore and reads the same values
 * back from a new store on the same file, as after a restart. store(name) opens a fresh store on
 * name.json in one temp directory. Writing through one instance and reading through another
 * therefore exercises the file rather than in-memory state. The tests also cover site-list
 * validation results, a corrupt site list and custom DNS address normalization.
 */
package com.brivofen.data.settings

import com.brivofen.data.storage.DesktopPreferencesStore
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class SettingsPersistenceTest {

    private val dir = Files.createTempDirectory("settings").toFile()

    /** A store as a new run of the app opens it. */
    private fun store(name: String) = DesktopPreferencesStore(File(dir, "$name.json"))

    @Test
    fun `every setting survives a restart`() = runBlocking {
        // Each setting has its own file, so no class can read back another's value by accident.
        ThemePreferences(store("theme")).setTheme(ThemeOption.LIGHT)
        ProtocolPreferences(store("protocol")).setProtocol(ProtocolPreference.MASQUE)
        VaultDnsPreferences(store("dns")).apply {
            setEnabled(false)
            setCustomDns(CustomDnsSettings(enabled = true, address = "9.9.9.9"))
        }
        KillSwitchPreferences(store("kill")).setEnabled(true)
        HapticsPreferences(store("haptics")).setEnabled(false)
        AutoConnectPreferences(store("auto")).setAutoConnectOnBoot(true)
        BiometricPreferences(store("bio")).setBiometricEnabled(true)

        assertEquals(ThemeOption.LIGHT, ThemePreferences(store("theme")).themeFlow.first())
        val protocol = ProtocolPreferences(store("protocol")).protocolFlow.first()
        assertEquals(ProtocolPreference.MASQUE, protocol)
        // effective(masqueOffered = false) turns the stored MASQUE into AUTO. The stored choice is
        // kept while the applied one falls back.
        assertEquals(ProtocolPreference.AUTO, protocol.effective(masqueOffered = false))
        val dns = VaultDnsPreferences(store("dns"))
        assertEquals(false, dns.enabledFlow.first())
        assertEquals(CustomDnsSettings(enabled = true, address = "9.9.9.9"), dns.customDnsFlow.first())
        assertEquals(true, KillSwitchPreferences(store("kill")).settingsFlow.first().isKillSwitchEnabled)
        assertEquals(false, HapticsPreferences(store("haptics")).enabledFlow.first())
        assertEquals(AutoConnectSettings(autoConnectOnBoot = true), AutoConnectPreferences(store("auto")).settingsFlow.first())
        // Biometrics is read through its synchronous getter rather than a flow.
        assertTrue(BiometricPreferences(store("bio")).isBiometricEnabledSync())
    }

    @Test
    fun `site lists refuse bad, repeated and excess entries and survive a restart`() = runBlocking {
        val prefs = SiteBypassPreferences(store("site"))
        assertEquals(SiteListResult.Applied, prefs.addCustomDomain("example.com"))
        assertEquals(SiteListResult.Duplicate, prefs.addCustomDomain("example.com"))
        // A rejected entry comes back as Invalid carrying the text that was refused.
        assertEquals(SiteListResult.Invalid("localhost"), prefs.addCustomDomain("localhost"))
        assertEquals(SiteListResult.Applied, prefs.addIpTarget("10.0.0.0/8"))
        // An octet above 255 makes the address Invalid.
        assertEquals(SiteListResult.Invalid("10.0.0.300"), prefs.addIpTarget("10.0.0.300"))
        assertEquals(SiteListResult.Applied, prefs.addIpTarget("2001:db8::/32"))
        assertEquals(SiteListResult.Applied, prefs.removeIpTarget("2001:db8::/32"))
        // Removing the same range twice gives Applied, then NotFound.
        assertEquals(SiteListResult.NotFound, prefs.removeIpTarget("2001:db8::/32"))
        prefs.setRouteMode(SiteRouteMode.ONLY_LISTED)
        // 0..MAX_LIST_SIZE is inclusive, so the list holds one entry over the limit; a limit of 3
        // would give 4 entries.
        val tooMany = (0..SiteBypassPreferences.MAX_LIST_SIZE).map { "site$it.example" }
        assertEquals(SiteListResult.LimitExceeded(SiteBypassPreferences.MAX_LIST_SIZE), prefs.setCustomDomains(tooMany))

        // The refused batch leaves the lists as they were. A new store still holds only
        // example.com, the IPv4 range and the route mode.
        assertEquals(
            SiteBypassSettings(SiteRouteMode.ONLY_LISTED, setOf("example.com"), setOf("10.0.0.0/8")),
            SiteBypassPreferences(store("site")).getSettings(),
        )
    }

    @Test
    fun `an unreadable site list is reported and read as empty`() = runBlocking {
        val raw = store("site")
        // Writes unterminated JSON under custom_domains directly, bypassing SiteBypassPreferences.
        raw.putString("custom_domains", "[broken")
        val reports = mutableListOf<String>()
        // The trailing lambda receives error reports; one unreadable list must give empty domains
        // and exactly one report.
        assertTrue(SiteBypassPreferences(store("site")) { reports += it }.getSettings().customDomains.isEmpty())
        assertEquals(1, reports.size)
    }

    @Test
    fun `custom DNS accepts addresses and DNS-over-HTTPS only`() {
        // Normalizing trims whitespace, strips the brackets around an IPv6 address, and lowercases
        // the scheme and host of an https URL.
        assertEquals("1.1.1.1", CustomDnsAddress.normalize(" 1.1.1.1 "))
        assertEquals("2606:4700::1111", CustomDnsAddress.normalize("[2606:4700::1111]"))
        assertEquals("https://dns.example/dns-query", CustomDnsAddress.normalize("HTTPS://DNS.Example/dns-query"))
        // Empty input, a bare hostname, an address with three parts and plain http all return
        // null; the input is the assertion message.
        listOf("", "dns.example", "1.1.1", "http://dns.example/dns-query").forEach { assertNull(CustomDnsAddress.normalize(it), it) }
    }
}
