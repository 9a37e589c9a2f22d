package com.brivofen.ui.products

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.data.billing.appstore.WebCheckoutKind

/** Purchase channel offered to payment sections; [PurchaseChannel.NONE] when not provided. */
val LocalPurchaseChannel = compositionLocalOf { PurchaseChannel.NONE }

/** Opens the web plans venue; null when not provided. */
val LocalOpenWebPlans = staticCompositionLocalOf<(() -> Unit)?> { null }

/** Opens a web checkout for the given kind and tier; returns whether it was opened. Null when not provided. */
val LocalOpenWebCheckout =
    staticCompositionLocalOf<(suspend (kind: WebCheckoutKind, tier: String) -> Boolean)?> { null }
