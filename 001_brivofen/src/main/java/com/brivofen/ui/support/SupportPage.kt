/*
 * Names the two pages of the support screen: main and viewer.
 */
package com.brivofen.ui.support

internal enum class SupportPage { MAIN, VIEWER }
