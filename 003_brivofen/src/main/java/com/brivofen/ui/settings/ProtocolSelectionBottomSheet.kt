/*
 * Builds the protocol choices for the network protocol setting and shows them in a single-choice
 * bottom sheet. One flag, masqueOffered, controls two things together: whether the MASQUE entry is
 * listed and which description the AUTO entry uses. Selection and dismissal go straight to the
 * caller's callbacks, so the sheet keeps no state of its own. The caller owns the selected value
 * and decides when the sheet closes.
 */
package com.brivofen.ui.settings

import androidx.compose.runtime.Composable
import com.brivofen.data.settings.ProtocolPreference
import com.brivofen.ui.components.ChoiceOption
import com.brivofen.ui.components.SingleChoice
import com.brivofen.ui.components.SingleChoiceBottomSheet
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.network_protocol_row_title
import com.brivofen.ui.resources.protocol_auto_description
import com.brivofen.ui.resources.protocol_auto_description_masque
import com.brivofen.ui.resources.protocol_auto_label
import com.brivofen.ui.resources.protocol_hysteria2_description
import com.brivofen.ui.resources.protocol_hysteria2_label
import com.brivofen.ui.resources.protocol_masque_description
import com.brivofen.ui.resources.protocol_masque_label
import com.brivofen.ui.resources.protocol_xray_description
import com.brivofen.ui.resources.protocol_xray_label
import org.jetbrains.compose.resources.stringResource

/**
 * Bottom-sheet variant of the protocol selector; renders the protocol choices inside a
 * [SingleChoiceBottomSheet]. The MASQUE option is only listed when [masqueOffered] is true.
 */
@Composable
internal fun ProtocolSelectionBottomSheet(
    selected: ProtocolPreference,
    masqueOffered: Boolean,
    onSelected: (ProtocolPreference) -> Unit,
    onDismiss: () -> Unit,
) {
    // The AUTO text has to match the options actually listed, so it switches on the same flag that
    // adds the MASQUE entry.
    val autoDescription =
        if (masqueOffered) Res.string.protocol_auto_description_masque
        else Res.string.protocol_auto_description
    // The order here is the display order: AUTO, XRAY, HYSTERIA2, then MASQUE. listOfNotNull drops
    // the null produced when MASQUE is not offered, which leaves three options instead of four.
    val options =
        listOfNotNull(
            ChoiceOption(
                value = ProtocolPreference.AUTO,
                label = stringResource(Res.string.protocol_auto_label),
                description = stringResource(autoDescription),
            ),
            ChoiceOption(
                value = ProtocolPreference.XRAY,
                label = stringResource(Res.string.protocol_xray_label),
                description = stringResource(Res.string.protocol_xray_description),
            ),
            ChoiceOption(
                value = ProtocolPreference.HYSTERIA2,
                label = stringResource(Res.string.protocol_hysteria2_label),
                description = stringResource(Res.string.protocol_hysteria2_description),
            ),
            if (masqueOffered) {
                ChoiceOption(
                    value = ProtocolPreference.MASQUE,
                    label = stringResource(Res.string.protocol_masque_label),
                    description = stringResource(Res.string.protocol_masque_description),
                )
            } else null,
        )
    // If the caller passes MASQUE as selected while masqueOffered is false, none of the listed
    // options carries that value.
    SingleChoiceBottomSheet(
        title = stringResource(Res.string.network_protocol_row_title),
        choice = SingleChoice(options = options, selected = selected),
        onSelected = onSelected,
        onDismiss = onDismiss,
    )
}
