package com.brivofen.ui.di

import androidx.compose.runtime.Composable
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.DeviceInfoSource
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PaymentRegionGate
import com.brivofen.data.billing.SubscriptionReminderStore
import com.brivofen.data.deviceauth.DeviceAuthRepository
import com.brivofen.data.devices.DevicesRepository
import com.brivofen.data.geolocation.GeolocationRepository
import com.brivofen.data.install.InstallCodesRepository
import com.brivofen.data.multihop.MultiHopPairRepository
import com.brivofen.data.network.proxy.ApiEndpointResolver
import com.brivofen.data.network.proxy.CountryProvider
import com.brivofen.data.openflux.OpenFluxRepository
import com.brivofen.data.push.NotificationPromptStore
import com.brivofen.data.referral.ReferralRepository
import com.brivofen.data.review.ReviewPromptStore
import com.brivofen.data.server.ConnectionCandidatePlanner
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.settings.AutoConnectPreferences
import com.brivofen.data.settings.BiometricPreferences
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.ThemePreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.data.subscription.EntitlementRefresh
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.network.NetworkMonitor
import com.brivofen.ui.install.QrEncoder
import com.brivofen.ui.map.MapAnimationManager
import com.brivofen.ui.map.MapHost
import com.brivofen.ui.platform.AppConfig
import com.brivofen.ui.platform.BiometricGate
import com.brivofen.ui.platform.ExternalUrlOpener
import com.brivofen.ui.platform.NotificationPermissionGate
import com.brivofen.ui.platform.ReviewPrompter
import com.brivofen.ui.platform.VpnController
import com.brivofen.ui.platform.WebAuthLauncher
import com.brivofen.ui.push.PushGraph
import com.brivofen.ui.support.SupportPlatform
import kotlinx.coroutines.CoroutineScope

/**
 * Manual dependency graph for the shared UI, provided to the Compose tree
 * via [LocalUiGraph].
 */
public interface UiGraph {
    // ── Auth & onboarding ───────────────────────────────────────────────────
    public val authRepository: AuthRepository

    /** On-device identity repository. Null unless an implementation provides one. */
    public val deviceAuthRepository: DeviceAuthRepository? get() = null
    /**
     * Every member without a default getter must be implemented. Only deviceAuthRepository and
     * reviewPrompter fall back to null, so other nullable members need an explicit value, even if
     * that value is null.
     */
    public val apiEndpointResolver: ApiEndpointResolver
    /**
     * Read by both createSharedAuthViewModel and createSharedMainViewModel, along with
     * devicesRepository.
     */
    public val workingSetRepository: WorkingSetRepository
    public val devicesRepository: DevicesRepository
    public val installCodesRepository: InstallCodesRepository
    public val deviceInfoSource: DeviceInfoSource
    /**
     * webAuthLauncher, biometricGate, externalUrlOpener and appConfig go to SharedAuthViewModel.
     * Each createSharedAuthViewModel call builds a new view model around them.
     */
    public val webAuthLauncher: WebAuthLauncher
    public val biometricGate: BiometricGate
    public val externalUrlOpener: ExternalUrlOpener
    public val appConfig: AppConfig
    /**
     * These six preference stores match the fields of UiSettingsStores.
     */
    public val biometricPreferences: BiometricPreferences
    public val autoConnectPreferences: AutoConnectPreferences
    public val protocolPreferences: ProtocolPreferences
    public val vaultDnsPreferences: VaultDnsPreferences
    public val siteBypassPreferences: SiteBypassPreferences
    public val themePreferences: ThemePreferences

    // ── Live core data ──────────────────────────────────────────────────────
    public val serverRepository: ServerRepository
    public val serverLatencyTracker: ServerLatencyTracker
    public val connectionCandidatePlanner: ConnectionCandidatePlanner
    /**
     * Passed to SharedMainViewModel together with serverRepository and mapAnimationManager.
     */
    public val vpnController: VpnController

    /** Real tunnel latency ("real delay") source. Null where unavailable. */
    public val realDelay: RealDelayGraph?

    /** Openflux settings. Null where the section is unavailable. */
    public val openFlux: OpenFluxRepository?

    /** Multi-hop pair repository. */
    public val multiHopPairRepository: MultiHopPairRepository

    /** Active-profile country provider for server-country based UI decisions. */
    public val countryProvider: CountryProvider

    /** Whether whitelist-bypass rows are enabled. */
    public val whitelistBypassRows: Boolean

    /** Whether the XDRIVE rows are shown. */
    public val xdriveRows: Boolean
    /**
     * Passed to SharedMainViewModel by createSharedMainViewModel.
     */
    public val subscriptionSource: SubscriptionSource
    public val paymentRegion: PaymentRegionGate

    /** Entitlement revalidation for paid features. */
    public val entitlementRefresh: EntitlementRefresh
    /**
     * Passed to SharedAuthViewModel together with entitlementRefresh. The main view model factory
     * takes neither.
     */
    public val networkMonitor: NetworkMonitor

    // ── Encoder/decoder helpers ────────────────────────────────────────────
    public val installCodeEvents: InstallCodeEvents
    public val qrEncoder: QrEncoder

    /**
     * Optional camera QR-capture overlay. `null` where no camera capture
     * exists. The scanned payload is delivered via `onResult`.
     */
    public val qrScannerOverlay: (@Composable (onResult: (String) -> Unit, onDismiss: () -> Unit) -> Unit)?

    // ── Coroutine scope ─────────────────────────────────────────────────────
    public val appScope: CoroutineScope

    /**
     * Consumed by createSharedMainViewModel.
     */
    public val geolocationRepository: GeolocationRepository

    // ── Map ─────────────────────────────────────────────────────────────────
    /** Shared [MapAnimationManager] owned by the graph so screens reuse the same instance. */
    public val mapAnimationManager: MapAnimationManager

    /** Per-platform [MapHost], resolved at the DI layer. */
    public val mapHost: MapHost

    public val billingRepository: BillingRepository

    /** Subscription reminder store. */
    public val subscriptionReminderStore: SubscriptionReminderStore

    // ── Referral + store review ─────────────────────────────────────────────
    /** Referral repository. */
    public val referralRepository: ReferralRepository

    /** Store-review prompt state. */
    public val reviewPromptStore: ReviewPromptStore

    /** Store-native review presenter. Null unless an implementation provides one. */
    public val reviewPrompter: ReviewPrompter? get() = null

    // ── Push notifications ──────────────────────────────────────────────────
    /** Push notification graph, if available. */
    public val push: PushGraph?

    /** OS notification permission gate, if available. */
    public val notificationPermission: NotificationPermissionGate?

    /** Marker store for the notification prompt. */
    public val notificationPromptStore: NotificationPromptStore
    /**
     * Non-null with no default, so every implementation has to supply a SupportPlatform.
     */
    public val supportPlatform: SupportPlatform
}
