package com.brivofen.ui.products

import org.jetbrains.compose.resources.StringResource

/** One button of the store call-out: its [label] and what a click does. */
class CalloutButton(val label: StringResource, val onClick: () -> Unit)
