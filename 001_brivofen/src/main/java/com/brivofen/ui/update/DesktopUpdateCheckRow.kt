/*
 * Renders a settings row that starts a manual update check on click and shows the updater's
 * current state as its subtitle. DesktopUpdateCheckRow reads the shared updater from
 * DesktopUiGraph, draws nothing when it is unsupported, and collects its state flow so each change
 * recomposes the row. subtitleFor maps that state to a localized string: Available, Blocked and
 * Ready share one "available" message, and any unmatched state falls back to the installed app
 * version.
 */
package com.brivofen.ui.update

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.di.DesktopUiGraph
import com.brivofen.ui.platform.update.DesktopUpdateState
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.desktop_update_check_available
import com.brivofen.ui.resources.desktop_update_check_current
import com.brivofen.ui.resources.desktop_update_check_title
import com.brivofen.ui.resources.desktop_update_check_unreachable
import com.brivofen.ui.resources.desktop_update_check_uptodate
import com.brivofen.ui.resources.desktop_update_checking
import com.brivofen.ui.resources.desktop_update_downloading
import org.jetbrains.compose.resources.stringResource

/**
 * Settings click-row that triggers a manual "Check for updates" and shows the live result inline.
 * Hidden when the updater isn't supported on this install.
 */
@Composable
fun DesktopUpdateCheckRow() {
    val updater = DesktopUiGraph.updater
    // Returning before the state is collected means an unsupported install never subscribes to the
    // updater's flow.
    if (!updater.isSupported()) return
    // The flow is collected only while the lifecycle is at least STARTED, so the subtitle pauses
    // while the screen is in the background.
    val state by updater.state.collectAsStateWithLifecycle()
    // remember(updater) keeps one click lambda across recompositions. manual marks this as a
    // manual check.
    SettingsClickableRow(
        ClickableRowParams(
            title = stringResource(Res.string.desktop_update_check_title),
            subtitle = subtitleFor(state),
            onClick = remember(updater) { { updater.check(manual = true) } },
            showChevron = false,
        )
    )
}

/**
 * Checking, UpToDate and Unreachable take no format argument, while Downloading uses its own
 * string but still shows the target version.
 */
@Composable
private fun subtitleFor(state: DesktopUpdateState): String = when (state) {
    is DesktopUpdateState.Checking -> stringResource(Res.string.desktop_update_checking)
    is DesktopUpdateState.UpToDate -> stringResource(Res.string.desktop_update_check_uptodate)
    is DesktopUpdateState.Unreachable -> stringResource(Res.string.desktop_update_check_unreachable)
    is DesktopUpdateState.Available -> stringResource(Res.string.desktop_update_check_available, state.version)
    is DesktopUpdateState.Blocked -> stringResource(Res.string.desktop_update_check_available, state.version)
    is DesktopUpdateState.Ready -> stringResource(Res.string.desktop_update_check_available, state.version)
    is DesktopUpdateState.Downloading -> stringResource(Res.string.desktop_update_downloading, state.version)
    else -> stringResource(
        Res.string.desktop_update_check_current,
        DesktopUiGraph.appConfig.versionName
    )
}
