/*
 * Builds a dialog that explains server load bands. Each of the three `LoadBandRow` calls passes a
 * fixed sample percent. The row draws a `ServerLoadMeter` for that percent and asks
 * `serverLoadLevel` for its level. Two explanatory paragraphs follow the rows. The low and
 * saturated samples are constants, while the moderate sample is computed from the shared
 * `LOAD_KNEE_PERCENT` plus a local margin. Dismissing the dialog in any way calls the caller's
 * `onDismiss`.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

import com.brivofen.data.server.LOAD_KNEE_PERCENT
import com.brivofen.data.server.serverLoadLevel
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.dialog_ok
import com.brivofen.ui.resources.servers_load_info_disconnect_note
import com.brivofen.ui.resources.servers_load_info_low
import com.brivofen.ui.resources.servers_load_info_meaning
import com.brivofen.ui.resources.servers_load_info_moderate
import com.brivofen.ui.resources.servers_load_info_saturated
import com.brivofen.ui.resources.servers_load_info_title

/**
 * "What does server load mean?" explainer. Draws the load bands with live
 * [ServerLoadMeter] previews so the preview color and band always come from the same
 * [serverLoadLevel] rule.
 *
 * The moderate sample percent is derived from [LOAD_KNEE_PERCENT].
 */
@Composable
fun ServerLoadInfoDialog(onDismiss: () -> Unit) {
    // `onDismissRequest` and the OK button share `onDismiss`, so back or an outside tap behaves
    // like OK.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(Res.string.dialog_ok))
            }
        },
        title = { Text(text = stringResource(Res.string.servers_load_info_title)) },
        text = {
            Column {
                // Each row's text is a fixed string while its meter level is computed. The two
                // agree only if every sample percent lands in the band its text names.
                LoadBandRow(
                    samplePercent = LOW_SAMPLE_PERCENT,
                    text = stringResource(Res.string.servers_load_info_low),
                )
                LoadBandRow(
                    samplePercent = MODERATE_SAMPLE_PERCENT,
                    text = stringResource(Res.string.servers_load_info_moderate),
                )
                LoadBandRow(
                    samplePercent = SATURATED_SAMPLE_PERCENT,
                    text = stringResource(Res.string.servers_load_info_saturated),
                )
                // A 12 dp gap separates the band rows from the prose, and an 8 dp gap separates
                // the two paragraphs.
                Spacer(modifier = Modifier.height(12.dp))
                Text(text = stringResource(Res.string.servers_load_info_meaning))
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = stringResource(Res.string.servers_load_info_disconnect_note))
            }
        },
    )
}

@Composable
private fun LoadBandRow(samplePercent: Int, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The meter gets the percent and the level derived from that same percent. For example, 30
        // yields `serverLoadLevel(30)`, so the meter's fill and its color cannot drift apart.
        ServerLoadMeter(samplePercent, serverLoadLevel(samplePercent))
        // `MeterTextGap` keeps a 10 dp gap between the meter and its label.
        Spacer(modifier = Modifier.width(MeterTextGap))
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Moderate preview sample, a fixed margin above the load knee. */
private val MODERATE_SAMPLE_PERCENT = LOAD_KNEE_PERCENT + MODERATE_SAMPLE_MARGIN

/**
 * Sample percent for the low-load row.
 */
private const val LOW_SAMPLE_PERCENT = 30
/**
 * Sample percent for the saturated row.
 */
private const val SATURATED_SAMPLE_PERCENT = 95
/**
 * This margin is added to the knee. If the knee were 70, the moderate sample would be 80. Because
 * it is `const`, the earlier `MODERATE_SAMPLE_PERCENT` can use it despite being declared first.
 */
private const val MODERATE_SAMPLE_MARGIN = 10
private val MeterTextGap = 10.dp
