package com.brivofen.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.brivofen.ui.di.UiGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This part holds the legal footer's open handler and the semantics, measure, draw, callback and
// button content helpers used by the legal link, dot, account field and confirm dialog code.
//
// Members declared elsewhere that this part's helpers serve:
// by name only: AuthEntryStage
// @Composable private fun LegalFooter()
// @Composable private fun LegalLinkButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier)
// @Composable private fun PageDots(currentPage: () -> Int, paused: Boolean, onPausedChange: (Boolean) -> Unit)
// @Composable private fun AccountNumberField(value: String, onValueChange: (String) -> Unit, showInvalidFormat: Boolean, onImeDone: () -> Unit, onFocusChanged: (Boolean) -> Unit)
// @Composable private fun AccountHistoryConfirmDialog(title: String, message: String, confirmLabel: String, onConfirm: () -> Unit, onDismiss: () -> Unit)

/** Opens a legal page unless one is already being opened. */
internal fun legalFooterOpenLegal(
    scope: CoroutineScope,
    openingDelegate: MutableState<Boolean>,
    graph: UiGraph,
    path: String,
) {
    // The flag is set before launching, so a second tap that arrives before the coroutine starts
    // is ignored rather than opening the page twice.
    if (!openingDelegate.value) {
        openingDelegate.value = true
        scope.launch {
            try {
                openLegalPage(graph, path, openingDelegate)
            } finally {
                // Clearing the flag in finally re-enables the links even when openLegalPage throws
                // or the coroutine is cancelled; otherwise every later tap would be ignored.
                openingDelegate.value = false
            }
        }
    }
}

/**
 * This drops the semantics of this node and its children, so accessibility services do not read
 * them.
 */
private fun Modifier.legalFooterClearSemantics(): Modifier = this.clearAndSetSemantics {}

@Composable
private fun RowScope.LegalLinkLabel(label: String) {
    Text(
        text = label,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The toggle label replaces whatever text the dots would otherwise announce.
 */
private fun Modifier.pageDotsToggleSemantics(toggleLabel: String): Modifier = this.semantics {
    contentDescription = toggleLabel
}

// Forces the dot to the animated width while keeping the incoming height constraints.
private fun Modifier.pageDotWidth(dotWidth: State<Dp>): Modifier = this.layout { measurable, constraints ->
    val width = dotWidth.value.roundToPx()
    // Equal min and max widths pin the dot to the animated width, for example 8 dp at density 2
    // gives 16 px. The height constraints pass through unchanged.
    val placeable = measurable.measure(constraints.copy(minWidth = width, maxWidth = width))
    layout(placeable.width, placeable.height) {
        placeable.place(0, 0)
    }
}

/**
 * Reading the colour inside the draw lambda means a colour change only redraws the dot, without
 * recomposing or remeasuring it.
 */
private fun Modifier.pageDotColor(dotColor: State<Color>): Modifier = this.drawBehind {
    drawRect(dotColor.value)
}

/**
 * Only the Done IME action is handled here.
 */
private fun accountNumberKeyboardActions(onImeDone: () -> Unit): KeyboardActions =
    KeyboardActions(onDone = { onImeDone() })

private fun Modifier.accountNumberFocusChanged(onFocusChanged: (Boolean) -> Unit): Modifier =
    this.onFocusChanged { onFocusChanged(it.isFocused) }

// Lets autofill treat the account number as the user name.
private fun Modifier.accountNumberContentType(): Modifier = this.semantics {
    contentType = ContentType.Username
}

@Composable
private fun AccountHistoryConfirmButton(confirmLabel: String, onConfirm: () -> Unit) {
    TextButton(onClick = onConfirm) {
        Text(confirmLabel)
    }
}

@Composable
private fun AccountHistoryDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) {
        Text("Cancel")
    }
}

@Composable
private fun AccountHistoryDialogTitle(title: String) {
    Text(
        text = title,
        style = MaterialTheme.typography.headlineSmall,
    )
}

@Composable
private fun AccountHistoryDialogMessage(message: String) {
    Text(
        text = message,
        style = MaterialTheme.typography.bodyMedium,
    )
}
