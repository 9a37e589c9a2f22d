package com.brivofen.ui.products

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.brivofen.data.billing.PurchaseChannel

/**
 * Доступны ли платежи, и если да — какие.
 * NONE -> платежей нет.
 */
val LocalPurchaseChannel: ProvidableCompositionLocal<PurchaseChannel> = compositionLocalOf { PurchaseChannel.NONE }
