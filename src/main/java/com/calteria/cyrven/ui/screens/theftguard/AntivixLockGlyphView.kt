/*
 * Draws a stroked padlock outline in the given color, in a 30-unit grid stretched to the view. The
 * outline is a shackle arc, a rounded body and a short keyhole stroke.
 */
package com.calteria.cyrven.ui.screens.theftguard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

internal class AntivixLockGlyphView(
    context: Context,
    private val color: Int,
    private val lock: Boolean,
) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF(7f, 12f, 23f, 25f)
    private val arch = RectF(10f, 5f, 20f, 18f)

    init { setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO) }

    override fun onDraw(c: Canvas) {
        c.save()
        val k = width / 30f
        c.scale(k, height / 30f)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.5f
        p.color = color
        // A 180° start with a 180° sweep traces the top half of the arch oval, from its left end
        // to its right end.
        c.drawArc(arch, 180f, 180f, false, p)
        c.drawRoundRect(box, 3f, 3f, p)
        c.drawLine(15f, 17f, 15f, 20f, p)
        c.restore()
    }
}
