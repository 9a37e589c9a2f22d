/*
 * Serializable navigation route object with no arguments, for the web auth prompt.
 */
package com.brivofen.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
object WebAuthPromptRoute
