package com.brivofen.ui.update

/** Resolved strings/state for the banner. */
internal class BannerContent(
    val title: String,
    val hint: String?,
    val progress: Float?,
    val actionLabel: String,
    val onAction: () -> Unit,
    val onLater: (() -> Unit)?,
)
