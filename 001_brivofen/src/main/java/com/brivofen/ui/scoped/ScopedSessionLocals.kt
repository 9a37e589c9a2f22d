package com.brivofen.ui.scoped

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.paired_to_account
import com.brivofen.ui.resources.paired_to_owner_account
import org.jetbrains.compose.resources.stringResource

/**
 * Defaults to false, so composables outside any provider behave as unscoped.
 */
val LocalIsScoped = compositionLocalOf { false }

/**
 * Null when no owner is provided, which makes pairedAccountLabel fall back to the generic owner
 * label.
 */
val LocalOwnerUserId = compositionLocalOf<Long?> { null }

/** Label naming the paired owner account, or a generic owner label when
 *  the owner id is unknown. */
@Composable
fun pairedAccountLabel(ownerUserId: Long?): String =
    if (ownerUserId != null) stringResource(Res.string.paired_to_account, ownerUserId.toString())
    else stringResource(Res.string.paired_to_owner_account)
