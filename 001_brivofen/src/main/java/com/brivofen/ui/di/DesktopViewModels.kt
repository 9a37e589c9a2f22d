package com.brivofen.ui.di

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Desktop [ViewModelStoreOwner] for the shared `ui` view-models.
 *
 * A single store held for the process lifetime keeps the view-models alive.
 */
internal object DesktopViewModels : ViewModelStoreOwner {
    /**
     * Nothing here clears this store, so view-models outlive individual composables and windows.
     */
    override val viewModelStore: ViewModelStore = ViewModelStore()
}
