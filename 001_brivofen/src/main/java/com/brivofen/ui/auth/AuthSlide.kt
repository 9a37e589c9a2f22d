/*
 * Pairs one illustration with a title and a message resource to describe a single slide.
 */
package com.brivofen.ui.auth

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.StringResource

internal data class AuthSlide(
    val illustration: DrawableResource,
    val title: StringResource,
    val message: StringResource,
)
