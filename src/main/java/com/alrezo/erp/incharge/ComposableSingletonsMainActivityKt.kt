/*
 * Holds composable lambdas that are kept as single instances: a "Close" text label for use inside
 * a row, and a 24 dp menu icon drawn as three dots.
 */
package com.alrezo.erp.incharge

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsMainActivityKt {
  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
  }
  internal val menuDots: @Composable () -> Unit = {
    Canvas(modifier = Modifier.size(24.dp)) {
      val color = Color(0xFF182F36)
      // three stacked dots, centred horizontally
      for (frac in listOf(0.22f, 0.5f, 0.78f)) {
        // Each radius is 0.075 of the width, 1.8 dp at 24 dp, and the outer dots sit 28% of the
        // height above and below the middle one.
        drawCircle(color = color, radius = size.width * 0.075f,
            center = Offset(x = size.width / 2, y = size.height * frac))
      }
    }
  }
}
