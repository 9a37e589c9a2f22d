/*
 * Declares the dependency surface a platform graph hands to the shared UI: repositories,
 * preference stores, platform gates and a few feature flags, all as read-only properties. Nullable
 * properties mark features a platform may not provide, and callers must handle null.
 * deviceAuthRepository and reviewPrompter have default getters returning null, so an
 * implementation overrides them only when it has one. The shared view model builders take their
 * constructor arguments straight from these properties, so changing a type here changes what those
 * view models receive.
 */
package com.brivofen.ui.di

import androidx.compose.runtime.Composable

import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.DeviceInfoSource
import com.brivofen.data.billing.BillingRepository
import com.brivofen.data.billing.PaymentRegionGate
import com.brivofen.data.billing.SubscriptionReminderStore
import com.brivofen.data.billing.appstore.AppStoreWebCheckout
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.data.billing.whitelist.WhitelistPacks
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
import com.brivofen.data.server.NodeStateReset
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.settings.AutoConnectPreferences
import com.brivofen.data.settings.BiometricPreferences
import com.brivofen.data.settings.HapticsPreferences
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.ThemePreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.data.subscription.EntitlementRefresh
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.trial.TrialNoticeStore
import com.brivofen.data.trial.TrialRepository
import com.brivofen.data.whitelist.WhitelistFreeClaims
import com.brivofen.data.whitelist.WhitelistQuotaRepository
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
import kotlinx.coroutines.flow.StateFlow

/**
 * Everything the shared UI needs from a platform graph. Each platform graph
 * implements this contract.
 */
interface UiGraph {
    /**
     * Passed to the shared main view model along with the map, VPN controller and geolocation
     * dependencies.
     */
    val serverRepository: ServerRepository
    val serverLatencyTracker: ServerLatencyTracker
    val connectionCandidatePlanner: ConnectionCandidatePlanner
    val countryProvider: CountryProvider
    /**
     * Nullable, so an implementation may leave it out and readers must handle null.
     */
    val realDelay: RealDelayGraph?
    val nodeStateReset: NodeStateReset
    /** OpenFlux repository; null where the graph doesn't supply it. */
    val openFlux: OpenFluxRepository?
    /** Whether the whitelist-bypass rows are shown. */
    val whitelistBypassRows: Boolean
    /** Whether the "xdrive" transport rows are shown. */
    val xdriveRows: Boolean
    /**
     * Both whitelist objects go to the main view model together with s3BridgeInUse and xdriveRows,
     * so one graph supplies all whitelist-related inputs to that view model.
     */
    val whitelistQuota: WhitelistQuotaRepository
    val whitelistFreeClaims: WhitelistFreeClaims
    /** Whether the S3 bridge is currently in use. */
    val s3BridgeInUse: StateFlow<Boolean>
    /** Whitelist packs; null where unavailable. */
    val whitelistPacks: WhitelistPacks?
    val multiHopPairRepository: MultiHopPairRepository
    /**
     * Handed to both the auth and the main view model.
     */
    val devicesRepository: DevicesRepository
    val installCodesRepository: InstallCodesRepository
    /**
     * Goes to the main view model, while entitlementRefresh goes to the auth view model.
     */
    val subscriptionSource: SubscriptionSource
    val paymentRegion: PaymentRegionGate
    /**
     * Null where the platform has no store billing; webCheckout is likewise nullable.
     */
    val storeBilling: StoreBilling?
    val webCheckout: AppStoreWebCheckout?
    val entitlementRefresh: EntitlementRefresh
    /**
     * SkikoNetworkGraph builds one from its device metadata and the ports' platform, which a Skiko
     * implementation can expose here.
     */
    val deviceInfoSource: DeviceInfoSource
    val siteBypassPreferences: SiteBypassPreferences
    val vpnController: VpnController
    /**
     * The auth view model gets the whole monitor, while the main view model only gets its
     * hasNetwork value.
     */
    val networkMonitor: NetworkMonitor
    val installCodeEvents: InstallCodeEvents
    val qrEncoder: QrEncoder
    /** QR scanner overlay (onCodeScanned, onDismiss); null where no scanner is available. */
    val qrScannerOverlay: (@Composable ((String) -> Unit, () -> Unit) -> Unit)?

    /** App-lifetime scope for non-composable app-level collectors. */
    val appScope: CoroutineScope

    /**
     * Auth view model input, alongside webAuthLauncher, biometricGate and biometricPreferences.
     */
    val authRepository: AuthRepository
    /** Device auth repository; null by default. */
    val deviceAuthRepository: DeviceAuthRepository? get() = null
    /**
     * SkikoNetworkGraph exposes a property with this name and type, so it can satisfy this member
     * directly. The auth view model receives it.
     */
    val apiEndpointResolver: ApiEndpointResolver
    val autoConnectPreferences: AutoConnectPreferences
    val biometricPreferences: BiometricPreferences
    val protocolPreferences: ProtocolPreferences
    val vaultDnsPreferences: VaultDnsPreferences

    /** Provider OAuth in a system web auth session. */
    val webAuthLauncher: WebAuthLauncher
    /** Biometric app-lock gate (system biometric prompt). */
    val biometricGate: BiometricGate
    /** Opens plain links outside the app. */
    val externalUrlOpener: ExternalUrlOpener
    val appConfig: AppConfig
    val geolocationRepository: GeolocationRepository
    val mapAnimationManager: MapAnimationManager
    val mapHost: MapHost
    val themePreferences: ThemePreferences
    val hapticsPreferences: HapticsPreferences
    val billingRepository: BillingRepository
    val referralRepository: ReferralRepository
    val trialRepository: TrialRepository
    val trialNoticeStore: TrialNoticeStore
    /** Whether this platform offers starting a free trial. */
    val trialStartOffered: Boolean
    val subscriptionReminderStore: SubscriptionReminderStore
    /**
     * Passed to both view models, as are devicesRepository and networkMonitor.
     */
    val workingSetRepository: WorkingSetRepository
    val reviewPromptStore: ReviewPromptStore
    /** Native in-app review prompt; null by default. */
    val reviewPrompter: ReviewPrompter? get() = null
    /** Push messaging seam; null on platforms without it. */
    val push: PushGraph?
    /** OS notification-permission check; null where it doesn't apply. */
    val notificationPermission: NotificationPermissionGate?
    val notificationPromptStore: NotificationPromptStore
    /** Platform support hooks. */
    val supportPlatform: SupportPlatform
}
