package com.brivofen.ui.products

import com.brivofen.data.billing.googleplay.StoreBilling
import org.jetbrains.compose.resources.StringResource

/**
 * A labelled action that runs against the store billing client.
 */
internal class StoreCallAction(val label: StringResource, val run: (StoreBilling) -> Unit)
