/*
 * A plain three-value enum with no fields or methods.
 */
package com.brivofen.ui.products

enum class StoreManagement { PlayLink, ManagedElsewhere, OnPhone }
