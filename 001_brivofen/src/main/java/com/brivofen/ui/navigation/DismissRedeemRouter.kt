/*
 * Suspending wrapper that asks the given redeem router to dismiss.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.install.RedeemRouterViewModel

@Suppress("FunctionNaming")
suspend fun dismissRedeemRouter(redeemRouter: RedeemRouterViewModel) {
    redeemRouter.dismiss()
}
