/*
 * Chooses between one and two panels, and sizes the side panel, from the screen width in dp.
 */
package com.alrezo.erp.incharge

import kotlin.math.round
import kotlin.ranges.coerceIn

object LayoutPolicy {
    @JvmStatic
    fun useTwoPanels(landscape: Boolean, widthDp: Int) = landscape && widthDp >= 600
    @JvmStatic
    fun sideWidthDp(widthDp: Int) = round(widthDp * 0.32f).toInt().coerceIn(200, 280)
}
