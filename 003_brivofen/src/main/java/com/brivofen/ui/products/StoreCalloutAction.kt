/*
 * Models the store call-out's two outcomes as a sealed type, so an exhaustive when over it must
 * handle both Buttons and Note.
 */
package com.brivofen.ui.products

import com.brivofen.data.billing.StoreProvider

/**
 * What the store call-out offers: a row of buttons, or a non-tappable note
 * naming the management mode and store.
 */
sealed interface StoreCalloutAction {
    class Buttons(val buttons: List<CalloutButton>) : StoreCalloutAction
    class Note(val management: StoreManagement, val provider: StoreProvider) : StoreCalloutAction
}
