package com.brivofen.ui.di

import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.storage.SecureStore
import com.brivofen.ui.platform.AppConfig
import io.ktor.client.engine.HttpClientEngine
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

/**
 * The platform ports the application graph is built from.
 *
 *  - [engine]: the platform's Ktor engine.
 *  - [preferencesStore]: opens a preferences store by file name.
 *  - [ioDispatcher]: the dispatcher used for store I/O.
 */
class SkikoGraphPorts(
    val appConfig: AppConfig,
    val appScope: CoroutineScope,
    val engine: HttpClientEngine,
    val secureStore: SecureStore,
    val preferencesStore: (fileName: String) -> PreferencesStore,
    val ioDispatcher: CoroutineDispatcher,
    val devicePlatform: String,
)
