/*
 * Builds the shared root of the Compose UI. It applies the theme, creates the auth and main view
 * models once, and publishes session, device and purchase values through composition locals so
 * nested screens can read them without extra parameters. Inside a full-size box, navigation is
 * drawn first, and the notice layer, the update dialog and the review effect are stacked above it.
 * Theme and app-lock values arrive as State objects, so reading their values here recomposes the
 * root whenever they change.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.designsystem.localIsTv
import com.brivofen.ui.designsystem.localReducedMotion
import com.brivofen.ui.designsystem.localUsesSideNavigation
import com.brivofen.ui.designsystem.rememberReducedMotion
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.notices.InAppNoticeCenter
import com.brivofen.ui.notices.localInAppNoticeCenter
import com.brivofen.ui.products.localOpenWebCheckout
import com.brivofen.ui.products.localOpenWebPlans
import com.brivofen.ui.products.localPurchaseChannel
import com.brivofen.ui.review.ReviewMilestoneEffect
import com.brivofen.ui.scoped.localIsScoped
import com.brivofen.ui.scoped.localOwnerUserId
import kotlinx.coroutines.CoroutineScope

/**
 * The defaults let a platform leave out the lock, the scope and the splash callback. With the
 * default lock state, which stays false, the lock never holds back the update dialog.
 */
@Composable
fun SharedBrivoFenRoot(
    shell: PlatformShell,
    graph: UiGraph,
    themeOption: State<ThemeOption>,
    isAppLocked: State<Boolean> = remember { mutableStateOf(false) },
    scope: CoroutineScope = rememberCoroutineScope(),
    onSplashDismiss: () -> Unit = {},
) {
    AppTheme(themeOption = themeOption.value) {
        // The initializer runs only when the ViewModelStoreOwner has no instance yet, so
        // recomposition reuses the same auth view model.
        val authViewModel = viewModel { SharedAuthViewModel(graph) }
        // Lifecycle-aware collection pauses while the lifecycle is below STARTED. The last value
        // is kept and feeds both the locals and the notice gating.
        val isScoped by authViewModel.isGuestSession().collectAsStateWithLifecycle()
        val ownerUserId by authViewModel.ownerUserId().collectAsStateWithLifecycle()
        // PurchaseChannel.None is used until the flow's first emission, so purchase availability
        // is first computed from that channel.
        val purchaseChannel by graph.purchaseChannelFlow.collectAsStateWithLifecycle(PurchaseChannel.None)
        // Single MainViewModel instance for the whole UI tree.
        val mainViewModel = viewModel { SharedMainViewModel(graph) }
        // One notice center shared by the whole UI tree.
        val noticeCenter = remember { InAppNoticeCenter() }
        // Every composable below reads these values, including VpnNavHost and the notice layer.
        // Both web-opening callbacks are remembered before being provided.
        CompositionLocalProvider(
            localIsScoped provides isScoped,
            localOwnerUserId provides ownerUserId,
            localIsTv provides shell.isTv,
            localPurchaseChannel provides purchaseChannel,
            localOpenWebPlans provides rememberOpenWebPlans(shell, authViewModel),
            localOpenWebCheckout provides rememberOpenWebCheckout(graph, authViewModel),
            localUsesSideNavigation provides shell.usesSideNavigation,
            localReducedMotion provides rememberReducedMotion(),
            localInAppNoticeCenter provides noticeCenter,
        ) {
            // Box draws its children in declaration order, so each later child is layered over the
            // navigation host.
            Box(modifier = Modifier.fillMaxSize()) {
                // The theme callback is remembered with scope and graph as keys, so it keeps its
                // identity across recompositions and is rebuilt only when either of them changes.
                VpnNavHost(
                    graph = graph,
                    shell = shell,
                    authViewModel = authViewModel,
                    mainViewModel = mainViewModel,
                    themeOption = themeOption.value,
                    onThemeSelected = remember(scope, graph) {
                        { option: ThemeOption -> applyThemeOption(scope, graph, option) }
                    },
                    onSplashDismiss = onSplashDismiss,
                )
                // Rendered above navigation.
                InAppNoticeLayer(
                    noticeCenter = noticeCenter,
                    purchaseAvailable = purchaseCapable(
                        channel = purchaseChannel,
                        shell = shell,
                        graph = graph,
                    ) && !isScoped,
                    // No free-user prompt on TV or in a scoped session.
                    showFreeUserPrompt = !shell.isTv && !isScoped,
                    isAppLocked = isAppLocked.value,
                    authViewModel = authViewModel,
                )
                val isInsideApp by authViewModel.isInsideApp().collectAsStateWithLifecycle()
                // The update dialog is held back while the app lock is engaged and shows once the
                // lock clears inside the app, so it is never stacked under the lock overlay.
                if (!isAppLocked.value && isInsideApp) {
                    // When the shell supplies no dialog, nothing is drawn.
                    shell.updateDialog?.invoke()
                }
                // Milestone-triggered review prompt, gated on the app lock.
                ReviewMilestoneEffect(isAppLocked = isAppLocked.value)
            }
        }
    }
}
