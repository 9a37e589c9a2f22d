/*
 * Holds one row's title, value, optional subtitle, value-click action and subtitle line cap.
 */
package com.brivofen.ui.components

internal data class SecretRowParams(
    val title: String,
    val value: String,
    val subtitle: String? = null,
    val onValueClick: (() -> Unit)? = null,
    val subtitleMaxLines: Int = 2,
)
