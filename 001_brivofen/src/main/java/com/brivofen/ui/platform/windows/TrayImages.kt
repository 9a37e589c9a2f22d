package com.brivofen.ui.platform.windows

import com.brivofen.ui.platform.menubar.MenuBarModel
import java.awt.Image

/** Maps a menu-bar model to the tray image that should be displayed. */
class TrayImages(
    private val protectedImage: Image,
    private val unprotectedImage: Image,
    private val failedImage: Image,
) {
    /**
     * Protected takes precedence when both flags are set; with neither, the unprotected image
     * shows.
     */
    fun forState(model: MenuBarModel): Image = when {
        model.isProtected -> protectedImage
        model.isFailed -> failedImage
        else -> unprotectedImage
    }
}
