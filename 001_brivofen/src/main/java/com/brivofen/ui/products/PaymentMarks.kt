/*
 * Defines two payment-method marks as vector images, each built once on first access through `by
 * lazy` and then reused. Each builder adds filled paths in order onto a 32 dp canvas, so a path
 * added later paints over those added before it. Both marks share `MARK_SIZE` as their default
 * width and height.
 */
package com.brivofen.ui.products

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.group
import androidx.compose.ui.unit.dp

// Payment-method marks drawn as vector paths.

private val MARK_SIZE = 32.dp

/** The bitcoin B. */
val BitcoinLogo: ImageVector by lazy {
    // The 64-unit viewport is scaled into the 32 dp default size, so two viewport units map to one
    // dp. The white path is added second, so it draws on top of the first path's fill.
    ImageVector.Builder(
        name = "BitcoinLogo",
        defaultWidth = MARK_SIZE,
        defaultHeight = MARK_SIZE,
        viewportWidth = 64f,
        viewportHeight = 64f,
    )
        .addPath(
            pathData = addPathNodes("m63.033,39.744c-4.274,17.143-21.637,27.576-38.782,23.301-17.138-4.274-27.571-21.638-23.295-38.78,4.272-17.145,21.635-27.579,38.775-23.305,17.144,4.274,27.576,21.64,23.302,38.784z"),
            fill = SolidColor(Color(0xFFF7931A)),
        )
        .addPath(
            pathData = addPathNodes("m46.103,27.444c0.637-4.258-2.605-6.547-7.038-8.074l1.438-5.768-3.511-0.875-1.4,5.616c-0.923-0.23-1.871-0.447-2.813-0.662l1.41-5.653-3.509-0.875-1.439,5.766c-0.764-0.174-1.514-0.346-2.242-0.527l0.004-0.018-4.842-1.209-0.934,3.75s2.605,0.597,2.55,0.634c1.422,0.355,1.679,1.296,1.636,2.042l-1.638,6.571c0.098,0.025,0.225,0.061,0.365,0.117-0.117-0.029-0.242-0.061-0.371-0.092l-2.296,9.205c-0.174,0.432-0.615,1.08-1.609,0.834,0.035,0.051-2.552-0.637-2.552-0.637l-1.743,4.019,4.569,1.139c0.85,0.213,1.683,0.436,2.503,0.646l-1.453,5.834,3.507,0.875,1.439-5.772c0.958,0.26,1.888,0.5,2.798,0.726l-1.434,5.745,3.511,0.875,1.453-5.823c5.987,1.133,10.489,0.676,12.384-4.739,1.527-4.36-0.076-6.875-3.226-8.515,2.294-0.529,4.022-2.038,4.483-5.155zm-8.022,11.249c-1.085,4.36-8.426,2.003-10.806,1.412l1.928-7.729c2.38,0.594,10.012,1.77,8.878,6.317zm1.086-11.312c-0.99,3.966-7.1,1.951-9.082,1.457l1.748-7.01c1.982,0.494,8.365,1.416,7.334,5.553z"),
            fill = SolidColor(Color.White),
        )
        .build()
}

/** A bank card. */
val CardLogo: ImageVector by lazy {
    // Here the 32-unit viewport matches the 32 dp size one to one. The group's `translationY` of
    // -5 moves every path inside it up by 5 viewport units. A shape drawn from y 12 to 30
    // therefore renders at y 7 to 25.
    ImageVector.Builder(
        name = "CardLogo",
        defaultWidth = MARK_SIZE,
        defaultHeight = MARK_SIZE,
        viewportWidth = 32f,
        viewportHeight = 32f,
    )
        .group(translationY = -5f) {
            // Each pair is a colour and a path string, destructured as (color, d) and added in
            // list order, so each entry covers the ones before it. The colours are 64-bit ARGB
            // values with 0xFF alpha, which makes every fill fully opaque.
            listOf(
                0xFF00A6ED to "M27.7524 30H4.24759C3.00892 30 2 28.9906 2 27.7512V14.2488C2 13.0094 3.00892 12 4.24759 12H27.7524C28.9911 12 30 13.0094 30 14.2488V27.7512C30 29.0006 28.9911 30 27.7524 30Z",
                0xFFF4F4F4 to "M23.3864 24H5.61355C5.28163 24 5 23.7273 5 23.3838V20.6162C5 20.2828 5.27157 20 5.61355 20H23.3864C23.7184 20 24 20.2727 24 20.6162V23.3939C24 23.7273 23.7284 24 23.3864 24Z",
                0xFFFFF478 to "M25.3532 28H27.1468C27.6219 28 28 27.6219 28 27.1468V25.3532C28 24.8781 27.6219 24.5 27.1468 24.5H25.3532C24.8781 24.5 24.5 24.8781 24.5 25.3532V27.1468C24.5 27.6122 24.8878 28 25.3532 28Z",
                0xFF321B41 to "M30 15H2V18H30V15Z",
                0xFF9B9B9B to "M6 22C6 21.7239 6.22386 21.5 6.5 21.5H17.5C17.7761 21.5 18 21.7239 18 22C18 22.2761 17.7761 22.5 17.5 22.5H6.5C6.22386 22.5 6 22.2761 6 22Z",
            ).forEach { (color, d) ->
                addPath(pathData = addPathNodes(d), fill = SolidColor(Color(color)))
            }
        }
        .build()
}
