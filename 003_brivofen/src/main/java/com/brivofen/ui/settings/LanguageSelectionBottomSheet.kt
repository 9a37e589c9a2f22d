/*
 * Shows a bottom sheet for choosing the UI language. It lists every UiLanguageOption with its
 * label and marks the current one, and reports a pick or a dismissal through onSelected and
 * onDismiss.
 */
package com.brivofen.ui.settings

import androidx.compose.runtime.Composable
import com.brivofen.ui.components.ChoiceOption
import com.brivofen.ui.components.ChoiceRowStyle
import com.brivofen.ui.components.SingleChoice
import com.brivofen.ui.components.SingleChoiceBottomSheet
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.settings_language
import org.jetbrains.compose.resources.stringResource

@Composable
fun LanguageSelectionBottomSheet(
    selected: UiLanguageOption,
    onSelected: (UiLanguageOption) -> Unit,
    onDismiss: () -> Unit,
) {
    SingleChoiceBottomSheet(
        title = stringResource(Res.string.settings_language),
        choice = SingleChoice(
            options = UiLanguageOption.entries.map { ChoiceOption(it, it.label()) },
            selected = selected,
        ),
        onSelected = onSelected,
        onDismiss = onDismiss,
    )
}
