/*
 * Lists pairing-code display phases; because it is private, only this file can use it.
 */
package com.brivofen.ui.install

private enum class PairingCodePhase { Loading, Content, Unavailable, Error, Checking, Added }
