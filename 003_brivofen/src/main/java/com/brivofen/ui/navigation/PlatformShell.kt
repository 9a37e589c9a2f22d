package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import com.brivofen.ui.haptics.ConnectionHaptics
import com.brivofen.ui.platform.BiometricGate
import com.brivofen.ui.platform.WebCabinetRequest
import com.brivofen.ui.settings.KillSwitchSetting
import kotlinx.coroutines.flow.Flow

/** Per-platform UI behaviour injected into the shared shell. */
@Immutable
internal class PlatformShell(
    /** VPN map slot. */
    val mapScreen: @Composable (MapScreenSlotState) -> Unit,

    /** Must run `onSuccess` after a successful unlock. */
    val requestAppUnlock: (onSuccess: () -> Unit) -> Unit,

    /** null = no biometric gate for Export/Reset. */
    val appSettingsBiometricGate: (@Composable () -> BiometricGate)?,

    /** Language row trailing label. */
    val languageLabel: @Composable () -> String,

    /** Note deep-link share; null where sharing is not offered. */
    val shareText: ((String) -> Unit)?,

    val languageSheet: (@Composable (onDismiss: () -> Unit) -> Unit)? = null,
    val openLanguageSettings: (() -> Unit)? = null,
    val addWidget: AddWidgetEntry?,
    val connectionHaptics: (@Composable () -> ConnectionHaptics)?,
    val killSwitchSheet: (@Composable (onDismiss: () -> Unit) -> Unit)? = null,
    /** Live kill-switch setting; null where the platform has none. */
    val killSwitchToggle: (@Composable () -> KillSwitchSetting)?,
    val applySystemBars: (@Composable (darkTheme: Boolean) -> Unit)? = null,
    val updateDialog: (@Composable () -> Unit)? = null,
    /** Row shown below the About navigation row. */
    val aboutUpdateRow: (@Composable () -> Unit)? = null,
    /** Opens the logs directory. */
    val openLogsFolder: (() -> Unit)? = null,
    /** Settings row for the menu bar extra; null so the row never renders. */
    val menuBarExtraRow: (@Composable () -> Unit)? = null,
    /** Platform WebView slot. */
    val webCabinetView: (@Composable (request: WebCabinetRequest, onClose: () -> Unit) -> Unit)? = null,
    val webCabinetRequests: Flow<WebCabinetRequest>? = null,

    // ── Behaviour flags ──
    /** TV-specific chrome. */
    val isTv: Boolean = false,
    /** Auto-connect support. */
    val supportsAutoConnect: Boolean = false,
    /** Per-app routing uses the proxy/TUN mode picker. */
    val proxyModeTunnel: Boolean = false,
    /** Side navigation instead of bottom navigation. */
    val usesSideNavigation: Boolean = false,
    /** Plans link opens the website instead of an in-app route. */
    val plansOnWebsite: Boolean = false,
)
