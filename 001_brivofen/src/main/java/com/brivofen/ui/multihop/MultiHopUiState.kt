/*
 * Holds one immutable snapshot of the multi-hop screen, replaced by copy in the view model: loaded
 * lists, wizard progress with pending codes, the committed entry and exit selection, and loading,
 * connecting and error flags.
 */
package com.brivofen.ui.multihop

import com.brivofen.core.error.AppError
import com.brivofen.data.db.MultiHopPairEntity
import com.brivofen.data.multihop.RecommendedMultiHopPair
import com.brivofen.data.server.CountryAvailability

data class MultiHopUiState(
    val countries: List<CountryAvailability> = emptyList(),
    val pairs: List<MultiHopPairEntity> = emptyList(),
    val recommended: List<RecommendedMultiHopPair> = emptyList(),
    val savedPairEstimates: Map<Long, Int> = emptyMap(),
    val wizardStep: WizardStep = WizardStep.None,
    val pendingEntry: String? = null,
    val pendingExit: String? = null,
    val showConfirm: Boolean = false,
    val entryCountry: String? = null,
    val exitCountry: String? = null,
    val isLoading: Boolean = false,
    val isConnecting: Boolean = false,
    val error: AppError? = null,
)
