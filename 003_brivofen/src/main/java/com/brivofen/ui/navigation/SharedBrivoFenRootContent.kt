/*
 * Builds the content of the shared root of the Compose UI. It publishes session, device and
 * purchase values through composition locals so nested screens can read them without extra
 * parameters. Inside a full-size box, navigation is drawn first, and the notice layer, the update
 * dialog and the review effect are stacked above it.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.LocalUsesSideNavigation
import com.brivofen.ui.designsystem.rememberReducedMotion
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.notices.InAppNoticeCenter
import com.brivofen.ui.notices.LocalInAppNoticeCenter
import com.brivofen.ui.products.LocalOpenWebCheckout
import com.brivofen.ui.products.LocalOpenWebPlans
import com.brivofen.ui.products.LocalPurchaseChannel
import com.brivofen.ui.review.ReviewMilestoneEffect
import com.brivofen.ui.scoped.LocalIsScoped
import com.brivofen.ui.scoped.LocalOwnerUserId
import kotlinx.coroutines.CoroutineScope

/**
 * Content of [SharedBrivoFenRoot] under the resolved theme: publishes the session, device and
 * purchase values and stacks navigation, notices, the update dialog and the review effect.
 */
@Composable
internal fun SharedBrivoFenRootContent(
    shell: PlatformShell,
    authViewModel: SharedAuthViewModel,
    graph: UiGraph,
    isScoped: Boolean,
    ownerUserId: Long?,
    purchaseChannel: PurchaseChannel,
    mainViewModel: SharedMainViewModel,
    scope: CoroutineScope,
    onSplashDismiss: () -> Unit,
    themeOption: ThemeOption,
    isAppLocked: Boolean,
) {
    // One notice center shared by the whole UI tree.
    val noticeCenter = remember { InAppNoticeCenter() }
    // Every composable below reads these values, including VpnNavHost and the notice layer.
    // Both web-opening callbacks are remembered before being provided.
    CompositionLocalProvider(
        LocalIsScoped provides isScoped,
        LocalOwnerUserId provides ownerUserId,
        LocalIsTv provides shell.isTv,
        LocalPurchaseChannel provides purchaseChannel,
        LocalOpenWebPlans provides rememberOpenWebPlans(shell, authViewModel),
        LocalOpenWebCheckout provides rememberOpenWebCheckout(graph, authViewModel),
        LocalUsesSideNavigation provides shell.usesSideNavigation,
        LocalReducedMotion provides rememberReducedMotion(),
        LocalInAppNoticeCenter provides noticeCenter,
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
                themeOption = themeOption,
                onThemeSelected = remember(scope, graph) {
                    { option: ThemeOption -> applyThemeOption(scope, graph, option) }
                },
                onSplashDismiss = onSplashDismiss,
            )
            // Rendered above navigation.
            InAppNoticeLayer(
                center = noticeCenter,
                checkoutCapable = purchaseCapable(
                    channel = purchaseChannel,
                    shell = shell,
                    graph = graph,
                ) && !isScoped,
                // No trial notices on TV or in a scoped session.
                trialNoticesAllowed = !shell.isTv && !isScoped,
                isAppLocked = isAppLocked,
                authViewModel = authViewModel,
            )
            val isInsideApp by authViewModel.isInsideApp.collectAsStateWithLifecycle()
            // The update dialog is held back while the app lock is engaged and shows once the
            // lock clears inside the app, so it is never stacked under the lock overlay.
            if (!isAppLocked && isInsideApp) {
                // When the shell supplies no dialog, nothing is drawn.
                shell.updateDialog?.invoke()
            }
            // Milestone-triggered review prompt, gated on the app lock.
            ReviewMilestoneEffect(isAppLocked = isAppLocked)
        }
    }
}
