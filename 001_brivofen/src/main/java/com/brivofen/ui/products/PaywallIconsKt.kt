/*
 * Chooses a paywall feature's icon by its title string resource and builds those icons from SVG
 * path text as stroked outlines. PaywallIcons calls symbol once for each icon, and paywallIcon
 * picks among the results.
 */
@file:JvmName("PaywallIconsKt")

package com.brivofen.ui.products

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.products_feature_devices_title
import com.brivofen.ui.resources.products_feature_dns_title
import com.brivofen.ui.resources.products_feature_multihop_title
import com.brivofen.ui.resources.products_feature_servers_title
import com.brivofen.ui.resources.products_feature_ten_devices_title
import com.brivofen.ui.resources.products_feature_whitelist_title

/**
 * The title is compared against six known title resources. A feature whose title matches none of
 * them keeps its own icon, so a new feature still gets an icon without an entry here.
 */
internal val PlusFeature.paywallIcon: ImageVector
    get() = when (title) {
        Res.string.products_feature_multihop_title -> PaywallIcons.route
        Res.string.products_feature_devices_title -> PaywallIcons.devices
        Res.string.products_feature_ten_devices_title -> PaywallIcons.tenDevices
        Res.string.products_feature_dns_title -> PaywallIcons.dns
        Res.string.products_feature_servers_title -> PaywallIcons.servers
        Res.string.products_feature_whitelist_title -> PaywallIcons.whitelist
        else -> icon
    }

/**
 * Default size and viewport are both 24, so one path unit maps to one dp. Only a black 1.65-wide
 * stroke with round caps and joins is set, with no fill, so closed shapes render as outlines.
 */
internal fun symbol(name: String, path: String): ImageVector =
    ImageVector.Builder(
        name = "Plus.$name",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    )
        .addPath(
            pathData = addPathNodes(path),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = 1.65f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round,
        )
        .build()
