package com.brivofen.ui.products

/** The overview's call-to-action. */
enum class OverviewCta { Extend, GetPlus, RetryDetails, None }
