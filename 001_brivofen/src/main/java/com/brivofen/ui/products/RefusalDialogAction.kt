package com.brivofen.ui.products

/**
 * A button of a [RefusalDialog]: its [label] and what tapping it does.
 */
class RefusalDialogAction(val label: String, val onClick: () -> Unit)
