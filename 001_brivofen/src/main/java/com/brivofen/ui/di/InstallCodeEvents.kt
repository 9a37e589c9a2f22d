package com.brivofen.ui.di

import kotlinx.coroutines.flow.Flow

/** Stream of install codes. */
interface InstallCodeEvents { val codes: Flow<String> }
