package com.calteria.cyrven.security.theftguard

internal object AntivixDeviceLockRuntime {

    // Yüz kilidi ile sesli Cihaz Kilidi arasında paylaşımlı durum.
    @Volatile
    var faceBusy = false

    /**
     * Volatile makes each write visible to other threads, but check-then-set sequences are not
     * atomic.
     */
    @Volatile
    var running = false

    @Volatile
    var status = "Dinleme kapalı."
}
