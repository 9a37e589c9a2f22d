/*
 * Holds composable lambdas that the desktop root reuses, each created once as an object value and
 * forwarding straight to one desktop UI component.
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
import com.brivofen.ui.settings.UiLanguageOption
import com.brivofen.ui.update.DesktopUpdateCheckRow
import com.brivofen.ui.update.DesktopUpdateDialogHost

object ComposableSingletons {
    // Shared composable lambdas used by DesktopAppRoot.
    object DesktopAppRootKt {
        /**
         * These three take no parameters and capture nothing, so each simply renders its
         * component.
         */
        internal val updateCheckRow: @Composable () -> Unit = { DesktopUpdateCheckRow() }

        internal val updateDialogHost: @Composable () -> Unit = { DesktopUpdateDialogHost() }

        internal val menuBarExtraSettingsRow: @Composable () -> Unit = { MenuBarExtraSettingsRow() }

        /**
         * The request and dismiss callback arrive as parameters rather than being captured, so
         * this single instance serves every cabinet request.
         */
        internal val cabinetBrowserModal: @Composable (request: WebCabinetRequest, onDismiss: () -> Unit) -> Unit =
            { request, onDismiss -> DesktopCabinetBrowserModal(request, onDismiss) }

        /**
         * The selection is collected as lifecycle-aware state, so the sheet recomposes when it
         * changes. Choices go to DesktopLanguageState::select, while closing is left to the
         * caller's onDismiss.
         */
        internal val languageSelectionSheet: @Composable (onDismiss: () -> Unit) -> Unit = { onDismiss ->
            val selected: UiLanguageOption by DesktopLanguageState.selected.collectAsStateWithLifecycle()
            LanguageSelectionBottomSheet(
                selected,
                DesktopLanguageState::select,
                onDismiss,
            )
        }
    }
}
