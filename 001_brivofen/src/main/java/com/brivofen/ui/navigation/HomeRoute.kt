package com.brivofen.ui.navigation

import kotlinx.serialization.Serializable

/** Navigation route of the home screen. */
@Serializable
object HomeRoute
