/*
 * Models the pairing flow step: none, manual entry, scanning, or confirming a raw code.
 */
package com.brivofen.ui.install

sealed class PairingStep {
    data object None : PairingStep()
    data object Entry : PairingStep()
    data object Scan : PairingStep()
    data class Confirm(val rawCode: String) : PairingStep()
}
