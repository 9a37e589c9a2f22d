/*
 * Defines a composable lambda for paywall artwork: a dark brand backdrop fills the box, and the
 * brand logo and the plus title sit over it in a row pinned to the left middle edge.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnBrandStyle
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.BrandAtmosphere
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_logo
import com.brivofen.ui.resources.products_plus_title
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

private val `lambda-1`: @Composable () -> Unit = @Composable {
    Box {
        // BrandAtmosphere is drawn first so it sits behind the row; isDarkTheme is fixed to true,
        // which matches the fixed onGraphite text colour below.
        BrandAtmosphere(modifier = Modifier.fillMaxSize(), isDarkTheme = true)

        // align comes from the enclosing BoxScope; xxl padding keeps the row off the edges, and
        // spacedBy puts md spacing between the logo and the title.
        Row(
            modifier = Modifier.align(Alignment.CenterStart).padding(VpnSpacing.xxl),
            horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo is fixed at 32dp and has a null description, so only the title text is
            // announced.
            Image(
                painter = painterResource(Res.drawable.brand_logo),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
            )
            Text(
                text = stringResource(Res.string.products_plus_title),
                color = VpnBrandStyle.onGraphite,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}
