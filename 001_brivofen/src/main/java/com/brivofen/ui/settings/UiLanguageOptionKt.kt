/*
 * Resolves a language option's label to text; callable only from composables.
 */
@file:JvmName("UiLanguageOptionKt")

package com.brivofen.ui.settings

import androidx.compose.runtime.Composable
import org.jetbrains.compose.resources.stringResource

@Composable
fun UiLanguageOption.label(): String = stringResource(labelRes)
