/*
 * Fills the view with a radial gradient, then draws two faint vertical guide lines near the side
 * edges, each with a short brighter tick whose height follows phase. The gradient is rebuilt on
 * each size change and reused by every draw.
 */
package com.calteria.cyrven.ui.screens.theftguard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

internal class AntivixLockdownBackdropView(context: Context) : View(context) {
    /**
     * Each assignment redraws the view. Phase 0 puts the tick's top at 18% of the height, and
     * phase 1 puts it at 42%.
     */
    var phase: Float = 0f
        set(value) { field = value; invalidate() }

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var haze: RadialGradient? = null

    init { setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO) }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // A zero width or height leaves no shader, so the fill uses the paint's plain colour.
        haze = if (w > 0 && h > 0) RadialGradient(
            w * .50f, h * .27f, maxOf(w, h) * .56f,
            intArrayOf(0xFF192534.toInt(), 0xFF070B11.toInt()),
            null,
            Shader.TileMode.CLAMP,
        ) else null
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        p.style = Paint.Style.FILL
        // Resets the alpha that the previous draw's line colour left on the shared paint.
        p.alpha = 255
        p.shader = haze
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), p)
        p.shader = null

        val d = resources.displayMetrics.density
        p.color = 0x183C5069
        p.strokeWidth = .6f * d
        val xl = width * .085f
        val top = height * .13f
        val bot = height * .55f
        c.drawLine(xl, top, xl, bot, p)
        c.drawLine(width - xl, top, width - xl, bot, p)
        p.color = 0x5A7F91A7
        p.strokeWidth = d
        // With phase .5 and a height of 1000px, y = 1000 × .30 = 300.
        val y = height * (.18f + phase * .24f)
        c.drawLine(xl, y, xl, y + 24f * d, p)
        c.drawLine(width - xl, y, width - xl, y + 24f * d, p)
    }
}
