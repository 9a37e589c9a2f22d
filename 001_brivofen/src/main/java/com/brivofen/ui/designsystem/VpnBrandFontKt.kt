package com.brivofen.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.sora_light
import com.brivofen.ui.resources.sora_semibold
import org.jetbrains.compose.resources.Font

/** Loads the brand font family with the Sora light and semibold weights. */
@Composable
fun rememberBrandFontFamily(): FontFamily =
    FontFamily(
        Font(Res.font.sora_light, weight = FontWeight.Light),
        Font(Res.font.sora_semibold, weight = FontWeight.SemiBold),
    )
