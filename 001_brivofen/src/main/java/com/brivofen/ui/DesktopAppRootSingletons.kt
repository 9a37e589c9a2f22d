/*
 * Holds the desktop app root's UI slots as composable lambda values, each forwarding to a
 * desktop-specific composable; only the language sheet also reads shared state, the current
 * language selection.
 */
package com.brivofen.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.ui.cabinet.DesktopCabinetBrowserModal
import com.brivofen.ui.platform.WebCabinetRequest
import com.brivofen.ui.platform.menubar.MenuBarExtraSettingsRow
import com.brivofen.ui.settings.DesktopLanguageState
import com.brivofen.ui.settings.LanguageSelectionBottomSheet
import com.brivofen.ui.update.DesktopUpdateCheckRow
import com.brivofen.ui.update.DesktopUpdateDialogHost

/**
 * Composable content slots used by the desktop app root.
 */
internal object DesktopAppRootSingletons {
    /**
     * Passes the request and dismiss callback through unchanged, so the caller decides when the
     * modal goes away.
     */
    val cabinetBrowser: @Composable (
        request: WebCabinetRequest,
        onDismiss: () -> Unit,
    ) -> Unit = { request, onDismiss ->
        DesktopCabinetBrowserModal(request, onDismiss)
    }

    /**
     * Collects DesktopLanguageState.selected with lifecycle awareness so the sheet recomposes on
     * change; a picked option goes to DesktopLanguageState::select.
     */
    val languageSheet: @Composable (onDismiss: () -> Unit) -> Unit = { onDismiss ->
        val option by DesktopLanguageState.selected.collectAsStateWithLifecycle()
        LanguageSelectionBottomSheet(
            option,
            DesktopLanguageState::select,
            onDismiss,
        )
    }

    val updateRow: @Composable () -> Unit = { DesktopUpdateCheckRow() }

    val updateDialog: @Composable () -> Unit = { DesktopUpdateDialogHost() }

    val menuBarSettingsRow: @Composable () -> Unit = { MenuBarExtraSettingsRow() }
}
