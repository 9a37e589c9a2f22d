/*
 * Calls its content lambda directly, adding nothing around it.
 */
package com.brivofen.ui.products

import androidx.compose.runtime.Composable

@Composable
fun PaywallTheme(content: @Composable () -> Unit) {
    content()
}
