package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import com.brivofen.ui.platform.BiometricGate
import com.brivofen.ui.platform.WebCabinetRequest
import kotlinx.coroutines.flow.Flow

/**
 * Platform-provided UI slots. A slot is `null`/`false` where the platform has no
 * implementation.
 */
@Immutable
class PlatformShell(
    /** The platform map renderer. */
    val mapScreen: @Composable (MapScreenSlotState) -> Unit,
    /** Request the platform's app-wide lock. */
    val requestAppUnlock: (() -> Unit) -> Unit,
    /** Platform app-settings biometric gate; `null` where the platform has none. */
    val appSettingsBiometricGate: (@Composable () -> BiometricGate)?,
    /** Platform language label. */
    val languageLabel: @Composable () -> String,
    /** Platform share action for a piece of text; `null` where the platform has none. */
    val shareText: ((String) -> Unit)?,
    /** Platform language picker sheet. */
    val languageSheet: (@Composable (() -> Unit) -> Unit)? = null,
    /** Platform action for opening system language settings. */
    val openLanguageSettings: (() -> Unit)? = null,
    /** Home-screen widget request. */
    val onAddWidget: (() -> Unit)? = null,
    /** Platform kill-switch sheet. */
    val killSwitchSheet: (@Composable (() -> Unit) -> Unit)? = null,
    /** Install the edge-to-edge / window chrome for the given [isLight] state. */
    val applySystemBars: (@Composable (isLight: Boolean) -> Unit)? = null,
    /** Self-update dialog. */
    val updateDialog: (@Composable () -> Unit)? = null,
    /** About > version/update row. */
    val aboutUpdateRow: (@Composable () -> Unit)? = null,
    /** Diagnostics action that reveals the local log folder. */
    val openLogsFolder: (() -> Unit)? = null,
    /** Menu-bar extra setting row. */
    val menuBarExtraRow: (@Composable () -> Unit)? = null,
    /** Cabinet screen host. */
    val webCabinetView: (@Composable (WebCabinetRequest, () -> Unit) -> Unit)? = null,
    /** Platform web-cabinet request stream; `null` where the platform has none. */
    val webCabinetRequests: Flow<WebCabinetRequest>? = null,
    /** Compose-for-TV: focus → D-pad adaptations in the shared screens. */
    val isTv: Boolean = false,
    /** Whether the platform supports the auto-connect setting. */
    val supportsAutoConnect: Boolean = false,
    /** Whether the proxy mode runs as a tunnel. */
    val proxyModeTunnel: Boolean = false,
    /** Render side navigation instead of bottom navigation. */
    val usesSideNavigation: Boolean = false,
)
