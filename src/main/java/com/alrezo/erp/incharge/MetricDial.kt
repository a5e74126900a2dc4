/*
 * Custom view that shows a percentage as a ring: a pale full track, a coloured arc starting at the
 * top that grows with the value, and the number in the centre. A negative value means not
 * reported; it draws no arc and shows a dash.
 */
package com.alrezo.erp.incharge

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.min
import kotlin.math.round

class MetricDial(context: Context, private val value: Float, private val tone: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    init { contentDescription = if (value < 0) "Not reported" else "${round(value).toInt()} percent" }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = min(width, height).toFloat()
        val stroke = size * 0.09f
        // The ring uses the largest centred square, inset by the stroke width; a 200×100 view
        // gives a size of 100, a stroke of 9 and an oval from (59,9) to (141,91).
        val oval = RectF((width - size) / 2 + stroke, (height - size) / 2 + stroke, (width + size) / 2 - stroke, (height + size) / 2 - stroke)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = stroke; paint.strokeCap = Paint.Cap.ROUND
        paint.color = 0xFFE7F1EE.toInt(); canvas.drawArc(oval, -90f, 360f, false, paint)
        // 3.6 degrees per percent, so 45 sweeps 162°; values above 100 are clamped to a full ring.
        if (value >= 0) { paint.color = tone; canvas.drawArc(oval, -90f, 3.6f * value.coerceIn(0f, 100f), false, paint) }
        paint.style = Paint.Style.FILL; paint.color = 0xFF182F36.toInt(); paint.textSize = size * 0.22f; paint.typeface = Typeface.DEFAULT_BOLD; paint.textAlign = Paint.Align.CENTER
        // Shifting the baseline by half of ascent plus descent centres the text vertically.
        canvas.drawText(if (value < 0) "—" else "${round(value).toInt()}%", width / 2f, height / 2f - (paint.ascent() + paint.descent()) / 2, paint)
    }
}
