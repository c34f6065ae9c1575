/*
 * Turns scan counts into a home-screen verdict and clamps values for progress and category bars.
 * The verdict follows the most severe non-zero count: malicious, then suspicious, then warnings,
 * otherwise clear.
 */
package com.calteria.cyrven.ui.screens.homescan

fun homeVerdictV32(
    malicious: Int,
    suspicious: Int,
    warnings: Int,
): HomeVerdictV32 = when {
    malicious > 0 -> HomeVerdictV32(
        HomeToneV32.DANGER,
        "ZARARLI BULUNDU",
        "Tespit edilen öğeleri arındırma bölümünden kaldırabilirsin.",
    )
    suspicious > 0 -> HomeVerdictV32(
        HomeToneV32.CAUTION,
        "İnceleme gerekli",
        "Bazı öğeler şüpheli görünüyor. Aşağıdaki bulguları kontrol et.",
    )
    warnings > 0 -> HomeVerdictV32(
        HomeToneV32.NOTICE,
        "Kontrol etmen gerekenler var",
        "Tarama bazı uyarılar buldu. Kısa özeti aşağıda.",
    )
    else -> HomeVerdictV32(
        HomeToneV32.CLEAR,
        "Tehdit bulunmadı",
        "Taranan alanlarda zararlı veya şüpheli bir öğe bulunmadı.",
    )
}

/**
 * NaN or infinite input gives 0. Finite values are capped at 0.99, so 1.5 shows as 0.99 and the
 * bar never looks complete.
 */
fun homeProgressV32(value: Float): Float =
    if (value.isFinite()) value.coerceIn(0.0f, 0.99f) else 0f

/**
 * Scales a count against the largest one, so 3 of 12 gives 0.25. A zero or negative value in
 * either gives 0.
 */
fun homeCategoryFractionV32(count: Int, largest: Int): Float =
    if (largest <= 0 || count <= 0) 0f else (count.toDouble() / largest).toFloat().coerceIn(0f, 1f)
