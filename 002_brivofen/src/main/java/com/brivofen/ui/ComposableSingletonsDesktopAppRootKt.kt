/*
 * Holds fixed composable lambdas for the desktop root UI: an update dialog host, update-check and
 * menu-bar settings rows, a language picker sheet tied to the shared language state, and a cabinet
 * browser modal. The lambdas without parameters each render one component. The others pass the
 * caller's arguments straight through.
 */
package com.brivofen.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.cabinet.DesktopCabinetBrowserModal
import com.brivofen.ui.platform.WebCabinetRequest
import com.brivofen.ui.platform.menubar.MenuBarExtraSettingsRow
import com.brivofen.ui.settings.DesktopLanguageState
import com.brivofen.ui.settings.LanguageSelectionBottomSheet
import com.brivofen.ui.update.DesktopUpdateCheckRow
import com.brivofen.ui.update.DesktopUpdateDialogHost

object `ComposableSingletons$DesktopAppRootKt` {

    internal val `lambda$228002303`: @Composable () -> Unit = { DesktopUpdateDialogHost() }

    /**
     * The current language is collected with lifecycle awareness, so the sheet recomposes when it
     * changes. The select reference is remembered, so the same callback instance is kept across
     * recompositions.
     */
    internal val `lambda$1265390470`: @Composable (() -> Unit) -> Unit =
        { onDismiss ->
            val selected by DesktopLanguageState.selected.collectAsStateWithLifecycle()
            LanguageSelectionBottomSheet(
                selected = selected,
                onSelect = remember { DesktopLanguageState::select },
                onDismiss = onDismiss,
            )
        }

    internal val `lambda$-180021312`: @Composable () -> Unit = { DesktopUpdateCheckRow() }

    internal val `lambda$-996068542`: @Composable () -> Unit = { MenuBarExtraSettingsRow() }

    /**
     * The request and dismiss callback are forwarded unchanged, so closing the modal is left to
     * whoever supplies onDismiss.
     */
    internal val `lambda$-280443425`: @Composable (WebCabinetRequest, () -> Unit) -> Unit =
        { request, onDismiss ->
            DesktopCabinetBrowserModal(request = request, onDismiss = onDismiss)
        }
}
