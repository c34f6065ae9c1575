/*
 * Builds a full-screen lock alarm entirely in code: a backdrop, a scrolling centered column with a
 * header badge, an animated optic, headline text, an owner-verification button, optional password
 * and voice recovery buttons, and an incident card. Callers set the three recovery callbacks, call
 * bind to show a reason and call configureRecovery to choose which extra recovery buttons appear.
 * One looping ValueAnimator supplies a 0–1 phase to the optic, the backdrop and the status dot. It
 * runs only while the view is attached, visible and allowed to animate. Window insets and the
 * view's width adjust the column's padding and width after layout.
 */
package com.calteria.cyrven.ui.screens.theftguard

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import kotlin.math.max
import kotlin.math.sin

class TheftGuardAlarmScreenView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Shared palette used by every builder below, so one value here recolors all matching text,
     * borders and fills.
     */
    private val ink = Color.rgb(7, 11, 17)
    private val paper = Color.rgb(237, 241, 246)
    private val muted = Color.rgb(147, 159, 175)
    private val signal = Color.rgb(255, 76, 82)
    private val line = Color.rgb(39, 48, 61)

    private val content = LinearLayout(context)
    /**
     * Styled and placed inside incidentCard; bind only replaces its text later.
     */
    private val reasonText = TextView(context)
    /**
     * Emptied and refilled on every configureRecovery call.
     */
    private val recoveryOptions = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    /**
     * Status dot placed in the header badge; motion animates its alpha.
     */
    private val indicator = View(context)
    private val optic = AntivixLockdownOpticView(context)
    private val backdrop = AntivixLockdownBackdropView(context)
    /**
     * Stays false until init finishes, so visibility callbacks that arrive during construction
     * skip updateMotion, which touches motion and the child views.
     */
    private var motionInitialized = false
    /**
     * One cycle is 8 s and repeats forever at constant speed, so the phase rises linearly from 0
     * to 1 and then jumps back to 0.
     */
    private val motion = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 8000L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            // Because the sine argument is phase×4π, the dot pulses twice per cycle. At phase
            // 0.125 the sine is 1 and alpha is 1.0. At 0.375 the sine is −1 and alpha is 0.72.
            val phase = it.animatedValue as Float
            optic.phase = phase
            backdrop.phase = phase
            // Pulses the status dot between 0.72 and 1.0 alpha
            indicator.alpha = 0.72f + (((sin(phase.toDouble() * 4.0 * Math.PI) + 1.0) / 2.0) * 0.28f).toFloat()
        }
    }

    /**
     * Invoked from button clicks. While a callback is null, its click only gives haptic feedback.
     */
    var onOwnerRecovery: (() -> Unit)? = null
    var onPasswordRecovery: (() -> Unit)? = null
    var onVoiceRecovery: (() -> Unit)? = null

    init {
        // Being clickable makes this root consume touches that no child handles, and keepScreenOn
        // keeps the display awake while the view is shown.
        isClickable = true
        isFocusable = true
        keepScreenOn = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        setBackgroundColor(ink)
        // Added first so it draws underneath the scrolling content.
        addView(backdrop, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // isFillViewport stretches content to the full viewport height when it is shorter than the
        // screen.
        val scrollView = ScrollView(context).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            overScrollMode = OVER_SCROLL_NEVER
            clipToPadding = false
        }
        // These are FrameLayout params because ScrollView is a FrameLayout, and onSizeChanged
        // relies on that type to set gravity.
        scrollView.addView(content, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        content.orientation = LinearLayout.VERTICAL
        content.gravity = Gravity.CENTER_HORIZONTAL
        // Starting padding only; the insets listener below replaces it once insets arrive.
        content.setPadding(dp(26), dp(38), dp(26), dp(28))

        // Children are added in their on-screen order from top to bottom.
        content.addView(header(), row().apply { bottomMargin = dp(28) })
        content.addView(label("YETKİSİZ ERİŞİM ENGELLENDİ", 9f, signal, true).apply {
            letterSpacing = 0.2f
            gravity = Gravity.CENTER
        }, row())

        content.addView(optic, row(dp(180)).apply { topMargin = dp(4); bottomMargin = dp(4) })

        content.addView(label("İZİNSİZ GİRİŞ\nTESPİT EDİLDİ!!", 27f, paper, true).apply {
            gravity = Gravity.CENTER
            setLineSpacing(dpF(3f), 1f)
            letterSpacing = -0.025f
        }, row())
        content.addView(label("CİHAZ ANTİVİX TARAFINDAN\nKORUMAYA ALINDI", 11.5f, signal, true).apply {
            gravity = Gravity.CENTER
            setLineSpacing(dpF(3f), 1f)
        }, row().apply { topMargin = dp(14); bottomMargin = dp(24) })

        content.addView(recoveryButton(), row().apply { bottomMargin = dp(10) })
        // Hidden until configureRecovery enables at least one option.
        content.addView(recoveryOptions, row().apply { bottomMargin = dp(12) })
        recoveryOptions.visibility = GONE
        content.addView(label("Erişim yalnızca cihaz sahibi doğrulanınca açılır.", 11f, muted, false).apply {
            gravity = Gravity.CENTER
        }, row().apply { bottomMargin = dp(26) })
        content.addView(incidentCard(), row())
        content.addView(space(22))
        content.addView(label("ANTIVIX  /  ERİŞİM KORUMASI", 9f, Color.rgb(113, 130, 149), true).apply {
            gravity = Gravity.CENTER
            letterSpacing = 0.14f
        }, row())

        // Each edge gets the larger of a fixed padding and the system inset plus 14dp. At density
        // 2 with a 60px status bar, the top is max(76, 28+60) = 88px. Insets are returned
        // unchanged.
        setOnApplyWindowInsetsListener { _, insets ->
            content.setPadding(
                dp(26),
                max(dp(38), dp(14) + insets.systemWindowInsetTop),
                dp(26),
                max(dp(28), dp(14) + insets.systemWindowInsetBottom),
            )
            insets
        }
        // Set last, after every child exists, so visibility callbacks may drive motion from now
        // on.
        motionInitialized = true
    }

    /**
     * Blank or whitespace-only reasons fall back to the same default text that incidentCard starts
     * with.
     */
    fun bind(reason: String) {
        reasonText.text = reason.takeIf(String::isNotBlank) ?: "Yetkisiz erişim girişimi algılandı."
    }

    /**
     * Safe to call repeatedly: old buttons are removed first, so options never duplicate. It uses
     * the same large-font or narrow-screen test as header to stack buttons vertically, and the
     * password button always comes before the voice button.
     */
    fun configureRecovery(manual: Boolean, voice: Boolean) {
        recoveryOptions.removeAllViews()
        recoveryOptions.visibility = if (manual || voice) VISIBLE else GONE
        val singleColumn = resources.configuration.fontScale >= 1.4f || resources.configuration.screenWidthDp < 360
        recoveryOptions.orientation = if (singleColumn) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        if (manual) {
            recoveryOption(singleColumn, "Şifreyle aç") { onPasswordRecovery?.invoke() }
        }
        if (voice) {
            recoveryOption(singleColumn, "Sesli şifre") { onVoiceRecovery?.invoke() }
        }
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // Caps the content column to a comfortable reading width and centers it
        val targetWidth = dp(480).coerceAtMost((width - dp(24)).coerceAtLeast(0))
        val currentParams = content.layoutParams
        // Only reassigns when the width actually differs, because setting layoutParams requests
        // another layout pass.
        if (currentParams.width != targetWidth && targetWidth > 0) {
            currentParams.width = targetWidth
            if (currentParams is LayoutParams) currentParams.gravity = Gravity.CENTER_HORIZONTAL
            content.layoutParams = currentParams
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateMotion()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (motionInitialized) updateMotion()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (motionInitialized) updateMotion()
    }

    /**
     * Runs the animator only when it is attached, its window is visible, it is shown and system
     * animator scale is on. The isStarted check stops it restarting from phase 0 on repeated
     * callbacks. Otherwise it cancels the animator. When animations are off, it also sets a fixed
     * pose (phase 0.18, full dot alpha) so a still frame is shown instead of the last one.
     */
    private fun updateMotion() {
        val animationsEnabled = ValueAnimator.areAnimatorsEnabled()
        if (isAttachedToWindow && windowVisibility == VISIBLE && isShown && animationsEnabled) {
            if (!motion.isStarted) motion.start()
        } else {
            motion.cancel()
            if (!animationsEnabled) {
                optic.phase = 0.18f
                backdrop.phase = 0.18f
                indicator.alpha = 1f
            }
        }
    }

    /**
     * Cancels before detaching so the endless animator stops pushing phases to views that are
     * leaving the window.
     */
    override fun onDetachedFromWindow() {
        motion.cancel()
        super.onDetachedFromWindow()
    }

    /**
     * On wide screens the brand takes weight 1 and pushes the badge to the end of one row. With
     * font scale ≥ 1.4 or width < 360dp, the badge stacks below, aligned to the end. It styles and
     * adds the single indicator view, so it can be built only once.
     */
    private fun header(): LinearLayout {
        val compactHeader = resources.configuration.fontScale >= 1.4f || resources.configuration.screenWidthDp < 360
        val panel = LinearLayout(context).apply {
            orientation = if (compactHeader) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        val leftHeader = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        leftHeader.addView(label("ANTIVIX", 17f, paper, true).apply { letterSpacing = 0.13f })
        panel.addView(
            leftHeader,
            if (compactHeader) row() else LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
        )
        panel.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = rounded(Color.rgb(28, 19, 22), Color.rgb(70, 39, 41), 20f)
            // An 8dp radius on a 5dp square exceeds half the side, so the dot renders round.
            indicator.background = rounded(signal, Color.TRANSPARENT, 8f)
            addView(indicator, LinearLayout.LayoutParams(dp(5), dp(5)).apply { marginEnd = dp(7) })
            addView(label("ERİŞİM KİLİTLİ", 8.5f, signal, true).apply { letterSpacing = 0.06f })
        }, (if (compactHeader) LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.END
            topMargin = dp(12)
        } else LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)))
        return panel
    }

    /**
     * Main recovery action. The white rounded mask keeps the ripple inside the rounded corners,
     * and the content description states the action for accessibility services.
     */
    private fun recoveryButton(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(66)
            setPadding(dp(18), dp(14), dp(18), dp(14))
            background = RippleDrawable(
                ColorStateList.valueOf(Color.argb(45, 40, 50, 70)),
                rounded(paper, Color.TRANSPARENT, 18f),
                rounded(Color.WHITE, Color.TRANSPARENT, 18f),
            )
            isClickable = true
            isFocusable = true
            contentDescription = "Cihaz sahibini yüz ve canlılık kontrolüyle doğrula"
            setOnClickListener {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                onOwnerRecovery?.invoke()
            }
            addView(AntivixLockGlyphView(context, Color.rgb(23, 34, 49), true), LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(12) })
            addView(
                label("Yüzümle doğrula", 14f, Color.rgb(15, 26, 40), true).apply { gravity = Gravity.CENTER_VERTICAL },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(AntivixLockArrowView(context), LinearLayout.LayoutParams(dp(22), dp(22)).apply { marginStart = dp(8) })
        }
    }

    /**
     * The layout params are built before addView runs, so childCount still counts only earlier
     * buttons. The first button gets no margin, and the second gets an 8dp top or start gap
     * depending on the layout.
     */
    private fun recoveryOption(singleColumn: Boolean, text: String, action: () -> Unit) {
        recoveryOptions.addView(label(text, 12f, paper, true).apply {
            gravity = Gravity.CENTER
            minimumHeight = dp(52)
            setPadding(dp(12), dp(14), dp(12), dp(14))
            background = RippleDrawable(
                ColorStateList.valueOf(Color.argb(51, 62, 76, 96)),
                rounded(Color.rgb(16, 23, 34), line, 16f),
                null,
            )
            isFocusable = true
            isClickable = true
            setOnClickListener {
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                action()
            }
        }, (if (singleColumn) row() else LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)).apply {
            if (recoveryOptions.childCount > 0) {
                if (singleColumn) topMargin = dp(8) else marginStart = dp(8)
            }
        })
    }

    /**
     * Card of the reason text, a 1px divider and two status columns weighted 1 to 1.4. On 240dp of
     * inner width, that is about 100dp and 140dp.
     */
    private fun incidentCard(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(17), dp(18), dp(17))
            background = rounded(Color.rgb(13, 19, 28), line, 20f)
            addView(label("GÜVENLİK BİLDİRİMİ", 9f, signal, true).apply { letterSpacing = 0.12f }, row())
            addView(reasonText.apply {
                text = "Yetkisiz erişim girişimi algılandı."
                textSize = 12f
                setTextColor(Color.rgb(202, 211, 224))
                includeFontPadding = false
                setLineSpacing(dpF(4f), 1f)
                typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            }, row().apply { topMargin = dp(10); bottomMargin = dp(16) })
            addView(View(context).apply { setBackgroundColor(line) }, row(dp(1)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(stateColumn("ERİŞİM", "Kapalı", signal), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(stateColumn("DOĞRULAMA", "Cihaz sahibi gerekli", paper), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f))
            }, row().apply { topMargin = dp(15) })
        }
    }

    /**
     * A small muted title above a larger value in the given tint.
     */
    private fun stateColumn(title: String, value: String, tint: Int): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(title, 8.5f, muted, true).apply { letterSpacing = 0.08f })
            addView(label(value, 11.5f, tint, true), row().apply { topMargin = dp(6) })
        }
    }

    /**
     * Bold text uses the medium sans-serif family plus the BOLD style. Font padding is dropped so
     * the margins set here control spacing exactly.
     */
    private fun label(text: String, size: Float, color: Int, bold: Boolean = false): TextView {
        return TextView(context).apply {
            this.text = text
            textSize = size
            setTextColor(color)
            includeFontPadding = false
            typeface = Typeface.create(if (bold) "sans-serif-medium" else "sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    /**
     * A transparent stroke means no border. Otherwise the border is 1dp, never thinner than 1px.
     */
    private fun rounded(fill: Int, stroke: Int, radius: Float): GradientDrawable {
        return GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dpF(radius)
            if (stroke != Color.TRANSPARENT) setStroke(dp(1).coerceAtLeast(1), stroke)
        }
    }

    /**
     * Full-width LinearLayout params with a height in pixels, wrapping content by default.
     */
    private fun row(height: Int = LayoutParams.WRAP_CONTENT): LinearLayout.LayoutParams {
        return LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height)
    }

    private fun space(height: Int): Space = Space(context).apply { layoutParams = row(dp(height)) }

    /**
     * Rounds to the nearest pixel: 26dp at density 2.625 is 68.25 + 0.5, which truncates to 68px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Unrounded, for corner radii and line spacing, where fractional pixels are allowed.
     */
    private fun dpF(value: Float): Float = value * resources.displayMetrics.density
}
