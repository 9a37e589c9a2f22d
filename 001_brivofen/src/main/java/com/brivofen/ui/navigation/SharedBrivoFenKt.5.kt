/*
 * Builds the app's root screen. It turns the session and shell state into composition locals, then
 * stacks the navigation host, the notice layer, an optional update dialog and the review effect.
 * Each State is read through .value during composition, so a change to any of them recomposes this
 * content with new values. The notice center is remembered once and shared with descendants both
 * through a local and directly with the notice layer.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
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
import com.brivofen.ui.products.localPaymentsOffered
import com.brivofen.ui.review.ReviewMilestoneEffect
import com.brivofen.ui.scoped.localIsScoped
import com.brivofen.ui.scoped.localOwnerUserId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Root content: the scoped session locals, the main nav host, the in-app notice layer,
// the update dialog and the review milestone effect.
@Composable
internal fun sharedBrivoFenRootContent(
    shell: PlatformShell,
    isScoped: State<Boolean>,
    ownerUserId: State<Long?>,
    paymentsOffered: State<Boolean>,
    graph: UiGraph,
    authViewModel: SharedAuthViewModel,
    mainViewModel: SharedMainViewModel,
    scope: CoroutineScope,
    onSplashDismiss: () -> Unit,
    themeOption: State<ThemeOption>,
    isAppLocked: State<Boolean>,
) {
    // In-app issue and update notices
    val noticeCenter = remember { InAppNoticeCenter() }

    // Values are read here at composition time, so a flip of isScoped or paymentsOffered
    // re-provides the locals to everything below. The remembered noticeCenter keeps one instance
    // across recompositions, so screens posting through the local reach the same layer.
    CompositionLocalProvider(
        localIsScoped provides isScoped.value,
        localOwnerUserId provides ownerUserId.value,
        localIsTv provides shell.isTv,
        localPaymentsOffered provides paymentsOffered.value,
        localUsesSideNavigation provides shell.usesSideNavigation,
        localReducedMotion provides rememberReducedMotion(),
        localInAppNoticeCenter provides noticeCenter,
    ) {
        // Box draws later children over earlier ones, so the notice layer and the update dialog
        // appear above the nav host.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The theme callback is remembered with scope and graph as keys, so the nav host gets
            // the same lambda until either changes. Each selection launches applyThemeOption in
            // scope rather than running it during composition.
            VpnNavHost(
                graph = graph,
                shell = shell,
                authViewModel = authViewModel,
                mainViewModel = mainViewModel,
                themeOption = themeOption.value,
                onThemeSelected = remember<(ThemeOption) -> Unit>(scope, graph) {
                    { option: ThemeOption -> scope.launch { applyThemeOption(graph, option) } }
                },
                onSplashDismiss = onSplashDismiss,
            )

            // In-app notice and update layer
            InAppNoticeLayer(
                center = noticeCenter,
                // Checkout needs the web cabinet, an unscoped session and offered payments
                checkoutCapable = shell.webCabinetView != null && !isScoped.value && paymentsOffered.value,
                isAppLocked = isAppLocked.value,
                authViewModel = authViewModel,
            )

            // Update prompt, only when unlocked and inside the app
            val isInsideApp by authViewModel.isInsideApp.collectAsStateWithLifecycle()
            // Both checks must pass: with isAppLocked true, or isInsideApp false, nothing is
            // invoked. A null updateDialog also shows nothing.
            if (!isAppLocked.value && isInsideApp) {
                shell.updateDialog?.invoke()
            }

            // Review prompt at usage milestones
            ReviewMilestoneEffect(isLocked = isAppLocked.value)
        }
    }
}
