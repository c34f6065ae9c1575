/*
 * Offers to continue a scan only when it stopped on the one-hour limit and pending items, partial
 * items or an incomplete inventory remain.
 */
package com.calteria.cyrven.security.homescan

object DeviceContinuationV54 {
    const val TIME_LIMIT_REASON = "Tarama bir saatlik oturum süresine ulaştı. Tamamlanan sonuçlar kaydedildi."

    fun shouldAsk(coverage: DeviceCoverageV39): Boolean =
        coverage.stopReasonV45 == TIME_LIMIT_REASON &&
            (coverage.pendingItemsV45 > 0 || coverage.partialItems > 0 || !coverage.inventoryCompleteV45)
}
