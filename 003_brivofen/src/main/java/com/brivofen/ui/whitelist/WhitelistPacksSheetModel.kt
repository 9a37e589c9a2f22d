package com.brivofen.ui.whitelist

import androidx.compose.runtime.Immutable
import com.brivofen.data.billing.whitelist.WhitelistPack
import com.brivofen.data.billing.whitelist.WhitelistPackAttempt
import com.brivofen.data.whitelist.WhitelistQuota

/**
 * The data the sheet itself renders from. [quota] can be null.
 */
@Immutable
internal data class WhitelistPacksSheetModel(
    val quota: WhitelistQuota?,
    val packs: List<WhitelistPack>,
    val selectedPackId: String?,
    val attempt: WhitelistPackAttempt,
    /** Current time in epoch seconds. */
    val nowEpochSeconds: Long,
)
