/*
 * Draws a mockup of two app screens for the kill switch guide, driven by a KillSwitchGuideState.
 * MockScreens stacks a half-scale VPN list under a full-size vault screen and scales the whole
 * stack by a camera value. Each layer takes its alpha from phase of the progress, and the vault
 * also slides sideways. The vault screen highlights its first row during the content zoom and
 * fades in two toggles; the Kill Switch toggle takes its look from the settle value.
 */
package com.brivofen.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.brivofen.R
import com.brivofen.ui.designsystem.vpnColors

// Mock screens drawn by the kill switch guide: the VPN list, the vault screen
// and the wrapper that stacks them.

@Composable
private fun MockScreens(state: KillSwitchGuideState) {
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Horizontal motion is mirrored in right-to-left layouts.
    val dir = if (rtl) -1f else 1f
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                // While the detour is active the camera is held at camera(1f) and ignores
                // progress. Both axes take the same scale, so the stack zooms without stretching.
                val cam = if (state.mockupDetourActive) camera(1f) else camera(state.progress)
                scaleX = cam.scale
                scaleY = cam.scale
            },
        contentAlignment = Alignment.TopStart,
    ) {
        MockVpnList(
            Modifier.graphicsLayer {
                scaleX = 0.5f
                scaleY = 0.5f
                // The list is drawn at half size and shifted 5dp across and 4dp down. With dir at
                // -1 the 5dp shift goes toward the left instead.
                translationX = 5.dp.toPx() * dir
                translationY = 4.dp.toPx()
                clip = true
                shape = RoundedCornerShape(12.dp)
                // This layer fades over the span from ZOOM_OUT_START to ZOOM_IN_END, while the
                // vault uses 0 to ZOOM_IN_END. The two screens can therefore differ in opacity
                // partway through.
                alpha = phase(state.progress, ZOOM_OUT_START, ZOOM_IN_END)
            },
        )
        // The vault is emitted after the list in the Box, so it draws on top of it.
        MockVaultScreen(
            state,
            Modifier
                .graphicsLayer {
                    val w = size.width
                    // At a slide position of 0 the vault stays in place. Each unit moves it two of
                    // its own widths: 0.5 on a 300px-wide layer shifts it 300px, to the left in
                    // RTL.
                    translationX = w * 2f * dir * state.vaultSlidePosition()
                    shape = RoundedCornerShape(12.dp)
                    clip = true
                    alpha = phase(state.progress, 0f, ZOOM_IN_END)
                }
                .background(vpnColors().background),
        )
    }
}

@Composable
private fun MockVpnList(modifier: Modifier) {
    val c = vpnColors()
    MockScreenColumn("VPN", modifier) {
        // App screens have an 8dp inset inside their wrapper, so entries do not
        // run to the card's edges.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The same host appears twice, and only the first row is marked selected.
            MockHostRow("id1.nodes.example", selected = true, c)
            MockHostRow("id1.nodes.example", selected = false, c)
        }
    }
}

@Composable
private fun MockVaultScreen(
    state: KillSwitchGuideState,
    modifier: Modifier,
) {
    val c = vpnColors()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    MockScreenColumn(
        "VaultVPN",
        modifier,
        leading = {
            Icon(
                painter = painterResource(
                    if (rtl) R.drawable.ic_chevron_right else R.drawable.ic_chevron_left,
                ),
                contentDescription = null,
                tint = c.textSecondary,
                modifier = Modifier.size(16.dp).padding(end = 4.dp),
            )
        },
    ) {
        // App screens have an 8dp inset inside their wrapper, so entries do not
        // run to the card's edges.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Highlight the obfuscation row while the camera zooms in.
            KillSwitchRowShape(
                RoundedCornerShape(6.dp),
                highlighted = state.phase == KillSwitchPhase.CAMERA_CONTENT_ZOOM && state.camera.zoomIn,
            ) {
                MockFakeLabel("Obfuscation")
                Spacer(Modifier.width(1.dp))
                MockFakeValue("Off")
                Icon(
                    tintedPreviewIcon(R.drawable.ic_chevron_right, c.textSecondary),
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                )
            }

            // The rows fade in over ROW_FADE_MS once showBottomRows turns true.
            AnimatedVisibility(
                visible = state.showBottomRows,
                enter = fadeIn(tween(ROW_FADE_MS)),
            ) {
                // Only the Kill Switch toggle reads the settle value; Smart Connect is always
                // shown disabled.
                val settle = toggleSettleValue(state.toggleSettle)
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // This 70dp gap pushes the toggles well below the first row.
                    Spacer(Modifier.height(70.dp))
                    MockToggle("Smart Connect", enabled = false)
                    MockToggle(
                        "Kill Switch",
                        enabled = settle.enabled,
                        highlighted = settle.highlighted,
                    )
                }
            }
        }

        // The pill comes after the padded Column, so it sits below the rows without their 8dp
        // inset.
        MockFakeConnectPill()
    }
}
