package com.calteria.cyrven.security.behavior

import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/**
 * Stops the process-wide controller and forgets it, as a process restart would: the next get()
 * builds a new instance that loads from storage.
 */
fun resetMovementControllerV35() {
    val field = MovementControllerV35::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as MovementControllerV35?)?.let { controller ->
        val worker = MovementControllerV35::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(controller) as ExecutorService
        worker.shutdown()
        worker.awaitTermination(10, TimeUnit.SECONDS)
    }
    field.set(null, null)
}

fun awaitMovementV35(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not reached in $timeoutMs ms" }
        Thread.sleep(20)
    }
}
