package com.calteria.cyrven.security.apk

/**
 * A time budget for one scan item, counted on the given millisecond clock from construction.
 */
class AntivixWorkBudgetV45(
    private val limitMillis: Long,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private val began = clock()

    /**
     * Wraps a keep-going check: it answers as isActive does while time is left, and throws
     * AntivixWorkLimitV45 once the budget is spent.
     */
    fun guarded(isActive: () -> Boolean): () -> Boolean = {
        if (clock() - began >= limitMillis) {
            throw AntivixWorkLimitV45("Bu öğenin ayrıntılı inceleme süresi doldu; inceleme sınırlı kaldı.")
        }
        isActive()
    }
}
