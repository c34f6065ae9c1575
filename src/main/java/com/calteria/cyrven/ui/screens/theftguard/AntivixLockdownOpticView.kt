/*
 * Draws a mechanical eye in a fixed 360×180 design space, scaled evenly and centered in the view.
 * Layers are painted back to front: glow, metal shell, dark aperture, then clipped scan lines and
 * a moving iris, then brows and trim on top. `phase` drives the iris sway, the ring rotation and
 * the spoke rotation, and each of these repeats at every whole step. One Paint is reused
 * throughout, so each step resets the style, shader, color and width it relies on.
 */
package com.calteria.cyrven.ui.screens.theftguard

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

internal class AntivixLockdownOpticView(context: Context) : View(context) {
    /**
     * Assigning a value repaints the view immediately.
     */
    var phase: Float = 0f
        set(value) { field = value; invalidate() }

    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shell = Path().apply {
        moveTo(18f, 56f)
        lineTo(63f, 42f)
        lineTo(155f, 60f)
        lineTo(205f, 60f)
        lineTo(297f, 42f)
        lineTo(342f, 56f)
        lineTo(328f, 126f)
        lineTo(284f, 147f)
        lineTo(76f, 147f)
        lineTo(32f, 126f)
        close()
    }
    private val aperture = Path().apply {
        moveTo(44f, 69f)
        lineTo(151f, 86f)
        lineTo(209f, 86f)
        lineTo(316f, 69f)
        lineTo(298f, 117f)
        lineTo(263f, 132f)
        lineTo(97f, 132f)
        lineTo(62f, 117f)
        close()
    }
    private val browLeft = Path().apply {
        moveTo(24f, 52f)
        lineTo(62f, 39f)
        lineTo(157f, 61f)
        lineTo(152f, 83f)
        lineTo(38f, 64f)
        close()
    }
    private val browRight = Path().apply {
        moveTo(336f, 52f)
        lineTo(298f, 39f)
        lineTo(203f, 61f)
        lineTo(208f, 83f)
        lineTo(322f, 64f)
        close()
    }
    /**
     * Shaped in design units from y 39 to 150, so the shell and both brows share one vertical
     * metal band.
     */
    private val metal = LinearGradient(
        0f, 39f, 0f, 150f,
        intArrayOf(0xFF687382.toInt(), 0xFF26303C.toInt(), 0xFF0D141E.toInt(), 0xFF354351.toInt()),
        null,
        Shader.TileMode.CLAMP,
    )
    private val glow = RadialGradient(
        180f, 105f, 103f,
        intArrayOf(0x35FF384A, 0x09FF384A, 0x00000000),
        null,
        Shader.TileMode.CLAMP,
    )
    private val glass = RadialGradient(
        -6f, -8f, 29f,
        intArrayOf(0xFF922D3D.toInt(), 0xFF31101B.toInt(), 0xFF090C12.toInt()),
        null,
        Shader.TileMode.CLAMP,
    )
    private val ring = RectF(-32f, -32f, 32f, 32f)

    init { setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO) }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // For a 720×200 view, s is min(2, 1.11) = 1.11. The 400×200 drawing is then offset 160 px
        // in x and 0 in y.
        val s = min(width / 360f, height / 180f)
        // This returns before save(), so a zero-sized view leaves the canvas stack untouched.
        if (s <= 0f) return
        c.save()
        c.translate((width - 360f * s) / 2f, (height - 180f * s) / 2f)
        c.scale(s, s)

        p.style = Paint.Style.FILL
        p.shader = glow
        // The glow gradient fades to transparent at its rim, so the disc shows no hard edge.
        c.drawCircle(180f, 104f, 103f, p)
        p.shader = null

        p.shader = metal
        c.drawPath(shell, p)
        p.shader = null
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f
        p.color = 0xFF536171.toInt()
        // The same path is stroked over its own fill to give the shell a lighter rim.
        c.drawPath(shell, p)

        p.style = Paint.Style.FILL
        p.color = 0xFF05080E.toInt()
        c.drawPath(aperture, p)

        // This save exists only for the clip. Its matching restore comes after the iris, so the
        // scan lines and the whole iris are cut to the aperture.
        c.save()
        c.clipPath(aperture)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f
        p.color = 0x804C647B.toInt()
        // Nine lines are drawn, from y 72 to 136 in steps of 8.
        repeat(9) { c.drawLine(42f, 72f + it * 8f, 318f, 72f + it * 8f, p) }
        p.color = 0xAAFF4C52.toInt()
        p.strokeWidth = 2f
        c.drawLine(40f, 109f, 320f, 109f, p)

        // The iris sways ±8 units once per phase unit. Phase .25 gives cx 188, and phase .75 gives
        // 172.
        val cx = 180f + sin(phase * 2f * PI).toFloat() * 8f
        c.save()
        // Translating to the iris center lets every iris part below be drawn around the origin.
        c.translate(cx, 104f)
        p.style = Paint.Style.FILL
        p.color = 0xFF080B12.toInt()
        c.drawCircle(0f, 0f, 42f, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f
        p.color = 0xFF627388.toInt()
        c.drawCircle(0f, 0f, 40f, p)
        p.color = 0xFF354250.toInt()
        p.strokeWidth = 4f
        c.drawCircle(0f, 0f, 32f, p)
        c.save()
        // The ring turns once per phase unit. The restore after the ticks drops this rotation
        // before the glass is drawn.
        c.rotate(phase * 360f)
        p.color = 0xFFFF4C52.toInt()
        p.strokeWidth = 2.4f
        // The arcs start at 7°, 127° and 247°, each sweeping 76°, which leaves three 44° gaps.
        repeat(3) { c.drawArc(ring, 7f + it * 120f, 76f, false, p) }
        p.color = 0xFF97A6B7.toInt()
        p.strokeWidth = 1f
        // Each of the 18 ticks is placed every 20°, as a radial stroke from radius 35 to 38.
        repeat(18) {
            c.save()
            c.rotate(it * 20f)
            c.drawLine(0f, -35f, 0f, -38f, p)
            c.restore()
        }
        c.restore()
        p.style = Paint.Style.FILL
        // The glass gradient center sits up and left of the disc, and its radius of 29 reaches
        // past the 27-unit disc.
        p.shader = glass
        c.drawCircle(0f, 0f, 27f, p)
        p.shader = null
        p.style = Paint.Style.STROKE
        p.strokeWidth = .8f
        p.color = 0xFFDF5367.toInt()
        repeat(6) {
            c.save()
            // The spokes turn 55° per phase unit, so they drift against the faster ring.
            c.rotate(it * 60f + phase * 55f)
            c.drawLine(4f, -8f, 22f, -17f, p)
            c.restore()
        }
        p.style = Paint.Style.FILL
        p.color = 0xFF03060B.toInt()
        c.drawCircle(0f, 0f, 12f, p)
        p.color = 0xFFFF6570.toInt()
        c.drawCircle(0f, 0f, 5f, p)
        p.color = 0xFFFFB6B4.toInt()
        c.drawCircle(-1f, -1f, 1.7f, p)
        p.color = 0x80E8F0FF.toInt()
        c.drawCircle(-10f, -14f, 2f, p)
        // The first restore ends the iris translation, and the second removes the aperture clip.
        c.restore()
        c.restore()

        // The brows are drawn after the clip is gone, so they overlap the aperture's upper
        // corners.
        p.style = Paint.Style.FILL
        p.shader = metal
        c.drawPath(browLeft, p)
        c.drawPath(browRight, p)
        p.shader = null
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.5f
        p.color = 0xFF8D99A7.toInt()
        c.drawLine(62f, 41f, 151f, 62f, p)
        c.drawLine(298f, 41f, 209f, 62f, p)
        p.color = 0xFFFF4C52.toInt()
        p.strokeWidth = 2f
        c.drawLine(49f, 68f, 142f, 84f, p)
        c.drawLine(311f, 68f, 218f, 84f, p)

        p.color = 0xFF697C90.toInt()
        p.strokeWidth = 1f
        c.drawLine(91f, 140f, 147f, 140f, p)
        c.drawLine(213f, 140f, 269f, 140f, p)
        // A small rivet with a horizontal slot is drawn on each side of the shell.
        floatArrayOf(35f, 325f).forEach { x ->
            c.drawCircle(x, 91f, 3f, p)
            c.drawLine(x - 1.5f, 91f, x + 1.5f, 91f, p)
        }
        // This restore matches the save taken before the centering translate and scale.
        c.restore()
    }
}
