/*
 * Lists the three tone choices a pill can be styled with.
 */
package com.brivofen.ui.products

enum class PillTone { Accent, Alert, Neutral }
