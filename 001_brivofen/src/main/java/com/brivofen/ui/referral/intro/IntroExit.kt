/*
 * Two ways the intro can end, visible only within this file.
 */
package com.brivofen.ui.referral.intro

private enum class IntroExit { Finish, Dismiss }
