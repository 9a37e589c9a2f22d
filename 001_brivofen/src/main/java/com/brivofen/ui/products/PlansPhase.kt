/*
 * Models the plan list's load state: loading, failed with an AppError, or ready.
 */
package com.brivofen.ui.products

import com.brivofen.core.error.AppError

private sealed interface PlansPhase {
    data object Loading : PlansPhase

    data class Failed(
        val error: AppError,
    ) : PlansPhase

    data object Ready : PlansPhase
}
