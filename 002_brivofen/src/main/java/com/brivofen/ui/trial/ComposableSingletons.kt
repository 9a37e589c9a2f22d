/*
 * Keeps one composable lambda in an object field, so each caller shares the same instance and the
 * label is not rebuilt as a new lambda.
 */
package com.brivofen.ui.trial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextDecoration
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.legal_privacy_policy
import org.jetbrains.compose.resources.stringResource

/**
 * Cached slot content of the trial offer's privacy-policy text button:
 * an underlined link-styled label.
 */
internal object ComposableSingletons {
    /**
     * The RowScope receiver lets this lambda fill a Row-based slot, such as a button's content.
     */
    internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = @Composable {
        // The accent ink color and the underline are what make this plain text read as a link.
        Text(
            text = stringResource(Res.string.legal_privacy_policy),
            style = MaterialTheme.typography.bodySmall,
            color = vpnColors().accentInk,
            textDecoration = TextDecoration.Underline,
        )
    }
}
