/*
 * Provides composition locals that tell composables whether the session is scoped and which owner
 * account it serves. It also provides a helper that turns an owner id into localized pairing text.
 * Reads without an enclosing provider get the defaults: false and null.
 */
package com.brivofen.ui.scoped

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.paired_to_account
import com.brivofen.ui.resources.paired_to_owner_account
import org.jetbrains.compose.resources.stringResource

/**
 * True when the current session is a scoped session; defaults to false.
 */
val LocalIsScoped: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * The numeric id of the account on whose behalf this scoped session operates; null when unknown.
 */
val LocalOwnerUserId: ProvidableCompositionLocal<Long?> = compositionLocalOf { null }

/**
 * Resolves the localized "paired to account" text for the [ownerUserId], falling back to the
 * generic owner-account text when no id is known.
 */
@Composable
fun pairedAccountLabel(ownerUserId: Long?): String = if (ownerUserId != null) {
    // The id is passed as a plain decimal string, so an id of 42 fills the text's argument with
    // "42".
    stringResource(Res.string.paired_to_account, ownerUserId.toString())
} else {
    stringResource(Res.string.paired_to_owner_account)
}
