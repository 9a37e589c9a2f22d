/*
 * Holds the prompt's visible, busy and error flags, all false by default.
 */
package com.brivofen.ui.push

data class NotificationPromptState(
    val visible: Boolean = false,
    val requesting: Boolean = false,
    val hasError: Boolean = false,
)
