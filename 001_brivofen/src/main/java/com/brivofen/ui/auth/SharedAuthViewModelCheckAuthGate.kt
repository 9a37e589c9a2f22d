package com.brivofen.ui.auth

// Passes the gate value through unchanged.
private suspend fun checkAuthGate(state: Boolean): Boolean {
    // Returns the input unchanged for both true and false.
    return state
}
