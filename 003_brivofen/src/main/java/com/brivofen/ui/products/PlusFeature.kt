/*
 * Defines the fixed, ordered list of paid-plan features and a shared alpha value for the feature
 * cards' icon chips. Each entry pairs an icon with a title resource and a description resource.
 * The list is built once when the top-level property is initialized and holds no other state.
 */
package com.brivofen.ui.products

import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.computer
import com.brivofen.ui.icons.exchange01
import com.brivofen.ui.icons.flag03
import com.brivofen.ui.icons.global
import com.brivofen.ui.icons.lock
import com.brivofen.ui.icons.smartphone
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.products_feature_devices_desc
import com.brivofen.ui.resources.products_feature_devices_title
import com.brivofen.ui.resources.products_feature_dns_desc
import com.brivofen.ui.resources.products_feature_dns_title
import com.brivofen.ui.resources.products_feature_multihop_desc
import com.brivofen.ui.resources.products_feature_multihop_title
import com.brivofen.ui.resources.products_feature_servers_desc
import com.brivofen.ui.resources.products_feature_servers_title
import com.brivofen.ui.resources.products_feature_ten_devices_desc
import com.brivofen.ui.resources.products_feature_ten_devices_title
import com.brivofen.ui.resources.products_feature_whitelist_desc
import com.brivofen.ui.resources.products_feature_whitelist_title

/**
 * The list keeps the order written here, so any code iterating it sees multihop first and the
 * whitelist entry last. Each entry's title and description resources share one feature name, so
 * adding a feature means adding both strings together.
 */
val PlusFeatures = listOf(
    PlusFeature(HugeIcons.exchange01, Res.string.products_feature_multihop_title, Res.string.products_feature_multihop_desc),
    PlusFeature(HugeIcons.smartphone, Res.string.products_feature_devices_title, Res.string.products_feature_devices_desc),
    PlusFeature(HugeIcons.computer, Res.string.products_feature_ten_devices_title, Res.string.products_feature_ten_devices_desc),
    PlusFeature(HugeIcons.lock, Res.string.products_feature_dns_title, Res.string.products_feature_dns_desc),
    PlusFeature(HugeIcons.global, Res.string.products_feature_servers_title, Res.string.products_feature_servers_desc),
    PlusFeature(HugeIcons.flag03, Res.string.products_feature_whitelist_title, Res.string.products_feature_whitelist_desc),
)

/** Shared opacity for the feature cards' icon-chip background. */
const val FEATURE_CHIP_BG_ALPHA = 0.12f
