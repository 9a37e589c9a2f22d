/*
 * Wizard position: None when closed, then Entry, then Exit.
 */
package com.brivofen.ui.multihop

enum class WizardStep { None, Entry, Exit }
