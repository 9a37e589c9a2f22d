package com.brivofen.ui.di

/** Singleton bus instance for install-code events. */
public object UiInstallCodeEvents : InstallCodeEventBus()
