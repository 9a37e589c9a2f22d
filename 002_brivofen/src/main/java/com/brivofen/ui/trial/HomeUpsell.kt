package com.brivofen.ui.trial

/** What, if anything, to show on the home screen for the current user. */
internal enum class HomeUpsell { NONE, TRIAL, PLANS }
