package com.brivofen.ui.products

/** Where a store subscription is managed. */
enum class StoreManagement {
    /** Through a link to the store. */
    StoreLink,
    /** Somewhere other than this device. */
    ManagedElsewhere,
    /** On the phone. */
    OnPhone,
}
