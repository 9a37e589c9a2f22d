/*
 * Builds the root of the shared Compose UI. SharedBrivoFenRoot publishes scoping, owner,
 * device-form, purchase-channel, motion and notice-center values as composition locals. It then
 * stacks the navigation host, the in-app notice layer, an optional update dialog and a
 * review-milestone effect in one full-screen Box. Theme choices from the navigation host come back
 * through a remembered callback that stores them on the caller's coroutine scope. The other
 * private composables collect view-model flows with collectAsStateWithLifecycle and hold local
 * remembered flags and counters.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.designsystem.localReducedMotion
import com.brivofen.ui.designsystem.localUsesSideNavigation
import com.brivofen.ui.designsystem.rememberReducedMotion
import com.brivofen.ui.designsystem.localIsTv
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.notices.InAppNoticeCenter
import com.brivofen.ui.notices.localInAppNoticeCenter
import com.brivofen.ui.products.localPurchaseChannel
import com.brivofen.ui.review.ReviewMilestoneEffect
import com.brivofen.ui.scoped.localIsScoped
import com.brivofen.ui.scoped.localOwnerUserId

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun HomePager(
    shell: PlatformShell,
    graph: UiGraph,
    mainViewModel: SharedMainViewModel,
) {
    // Int state starting at 0, kept across recompositions by remember but reset if HomePager
    // leaves composition.
    var focusSearchToken by remember { mutableIntStateOf(0) }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so this
    // value stops updating while the screen is in the background.
    val selectedServer by mainViewModel.getSelectedServer().collectAsStateWithLifecycle()
    val connectingRoute by mainViewModel.getConnectingRoute().collectAsStateWithLifecycle()
    var showUpgradePaywall by remember { mutableStateOf(false) }
}

@Composable
private fun DeviceLimitRefusalDialog(
    shell: PlatformShell,
    graph: UiGraph,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
) {
    val slotRelease by mainViewModel.getSlotRelease().collectAsStateWithLifecycle()
}

@Composable
private fun CriticalConnectDialogs(
    shell: PlatformShell,
    graph: UiGraph,
    mainViewModel: SharedMainViewModel,
) {
    val criticalEvent by mainViewModel.getConnectionState().criticalConnectError.collectAsStateWithLifecycle()
}

@Composable
private fun SettingsTab(
    graph: UiGraph,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    showLanguageSheet: Boolean,
    onThemeChange: (ThemeOption) -> Unit,
    shell: PlatformShell,
) {
    val authUiState by authViewModel.getUiState().collectAsStateWithLifecycle()
    val canRevealAccountNumber by mainViewModel.getSession().collectAsStateWithLifecycle()
}

@Composable
private fun AppSettingsOverlay(
    shell: PlatformShell,
    graph: UiGraph,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    onThemeChange: (ThemeOption) -> Unit,
) {
    // Starts false, so the language sheet is hidden on first composition; the flag is local to
    // this overlay and is lost when it leaves composition.
    var showLanguageSheet by remember { mutableStateOf(false) }
}

@Composable
private fun SharedBrivoFenRoot(
    shell: PlatformShell,
    themeOption: ThemeOption,
    graph: UiGraph,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    isScoped: Boolean,
    ownerUserId: Long?,
    purchaseChannel: PurchaseChannel,
    scope: CoroutineScope,
    isAppLocked: Boolean,
    onSplashDismiss: () -> Unit,
) {
    // Remembered so that one center instance survives recompositions and every reader of
    // localInAppNoticeCenter shares the object that InAppNoticeLayer receives.
    val noticeCenter = remember { InAppNoticeCenter() }
    CompositionLocalProvider(
        localIsScoped provides isScoped,
        localOwnerUserId provides ownerUserId,
        localIsTv provides shell.isTv(),
        localPurchaseChannel provides purchaseChannel,
        localUsesSideNavigation provides shell.usesSideNavigation,
        localReducedMotion provides rememberReducedMotion(),
        localInAppNoticeCenter provides noticeCenter,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // Theme changes are persisted in the background so the UI never waits on storage.
            val applyTheme: (ThemeOption) -> Unit = remember(scope, graph) {
                {
                    // The lambda is remembered with scope and graph as keys, so it is rebuilt only
                    // when one of them changes. Each call launches its own coroutine and returns
                    // at once.
                    option ->
                    scope.launch { graph.observeConfigurations().updateThemeOption(option) }
                }
            }

            VpnNavHost(
                graph = graph,
                shell = shell,
                authViewModel = authViewModel,
                mainViewModel = mainViewModel,
                themeForLoginTheme = themeOption,
                onThemeChange = applyTheme,
                onSplashDismiss = onSplashDismiss,
            )

            // Declared after VpnNavHost in the same Box, so it is drawn above it. Purchases need
            // purchaseCapable to be true and the session to be unscoped. Free-tier banners need a
            // non-TV, unscoped session: on a TV that is not scoped, allowFreeTierBanners is false.
            InAppNoticeLayer(
                center = noticeCenter,
                purchaseCapable = purchaseCapable(purchaseChannel, shell, graph) && !isScoped,
                allowFreeTierBanners = !shell.isTv() && !isScoped,
                isAppLocked = isAppLocked,
                authViewModel = authViewModel,
            )

            val isInsideApp by authViewModel.isInsideApp.collectAsStateWithLifecycle()

            // The update dialog is composed only when the app is unlocked and the user is inside
            // the app; a null updateDialog makes the safe call do nothing.
            if (!isAppLocked && isInsideApp) {
                shell.updateDialog?.invoke()
            }
            // Composed on every pass whatever the lock state, which it receives so it can take
            // that into account.
            ReviewMilestoneEffect(
                isAppLocked = isAppLocked,
            )
        }
    }
}
