package com.brivofen.ui.servers.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.mascot.MascotLottie
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_premium_sub
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun FreeCardNavigationChevron() {
    // Keeps a gap between the chevron and the content before it in the caller's row.
    Spacer(Modifier.width(VpnSpacing.sm))
    // A null contentDescription makes accessibility services skip the chevron as decorative.
    Icon(
        imageVector = HugeIcons.ArrowRight01,
        contentDescription = null,
        modifier = Modifier.size(VpnIconSize.md),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// Inner content of PlusPromoBanner: mascot animation followed by title and subtitle.
@Composable
private fun PlusPromoBannerContent(isActive: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MascotLottie(
            path = "files/lottie/paywall_mini.json",
            modifier = Modifier.size(VpnIconSize.xxl),
            1,
            isActive = isActive,
        )
        Spacer(Modifier.width(VpnSpacing.md))
        // weight(1f) gives the text only the width left after the mascot and spacer, so long text
        // shrinks instead of pushing the mascot out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PlusPromoTitle()
            // With maxLines = 1 the subtitle stays on one line. Auto-size steps from 14.sp down to
            // 10.sp by 1.sp (14, 13, 12, 11, 10) and uses the largest size that fits.
            Text(
                text = stringResource(Res.string.servers_premium_sub),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                autoSize = TextAutoSize.StepBased(10.sp, 14.sp, 1.sp),
            )
        }
    }
}
