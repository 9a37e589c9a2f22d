/*
 * Sets up the shared navigation root and decides which purchase channels a shell supports.
 * SharedBrivoFenRoot makes the given UiGraph available as LocalUiGraph, then composes
 * SharedBrivoFen with the shell, both view models and the splash callback. The constants set tab
 * and page numbering, web cabinet sheet sizes, gate keys and a push-tap delay. purchaseCapable
 * checks the shell's web cabinet view and the graph's store billing.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.dp
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel

private const val TAB_COUNT = 4
private const val BEYOND_VIEWPORT_PAGE_COUNT = 3

/**
 * The four page indices run from 0 to 3, matching TAB_COUNT of 4.
 */
private const val PAGE_INDEX_MAP = 0
private const val PAGE_INDEX_SERVERS = 1
private const val PAGE_INDEX_PRODUCTS = 2
private const val PAGE_INDEX_SETTINGS = 3

private const val WEB_CABINET_SHEET_HEIGHT_FRACTION = 0.93f
private val WEB_CABINET_DRAG_HANDLE_HEIGHT = 28.dp
private val WEB_CABINET_DRAG_HANDLE_BAR_WIDTH = 36.dp
private val WEB_CABINET_DRAG_HANDLE_BAR_HEIGHT = 4.dp
private val WEB_CABINET_DISMISS_DRAG_DISTANCE = 48.dp

private const val GATE_HOME = "home"
private const val GATE_WEB_AUTH_PROMPT = "web_auth_prompt"
private const val PUSH_TAP_SETTLE_MS = 1_200L

@Composable
fun SharedBrivoFenRoot(
    graph: UiGraph,
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    onSplashDismiss: () -> Unit = {},
) {
    // SharedBrivoFen and everything it composes that reads LocalUiGraph gets this graph.
    CompositionLocalProvider(LocalUiGraph provides graph) {
        SharedBrivoFen(
            shell = shell,
            authViewModel = authViewModel,
            mainViewModel = mainViewModel,
            onSplashDismiss = onSplashDismiss,
        )
    }
}

/** Whether the given purchase channel can be used on this shell; TV shells never can. */
private fun purchaseCapable(
    channel: PurchaseChannel,
    shell: PlatformShell,
    graph: UiGraph,
): Boolean {
    // This check runs before the channel is examined, so a TV shell gets false even when both
    // backends are present.
    if (shell.isTv) return false
    return when (channel) {
        PurchaseChannel.EXTERNAL ->
            shell.webCabinetView != null
        PurchaseChannel.GOOGLE_PLAY ->
            graph.storeBilling != null
        // Either backend alone is enough: with storeBilling set and webCabinetView null, the
        // result is true.
        PurchaseChannel.EXTERNAL_AND_GOOGLE_PLAY ->
            shell.webCabinetView != null || graph.storeBilling != null
        PurchaseChannel.NONE -> false
    }
}
