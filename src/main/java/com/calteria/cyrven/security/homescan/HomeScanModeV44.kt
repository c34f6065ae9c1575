/*
 * Defines the two scan modes with their user-facing titles and descriptions; only DEEP includes
 * files.
 */
package com.calteria.cyrven.security.homescan

enum class HomeScanModeV44(
    val title: String,
    val description: String
) {
    QUICK(
        title = "Hızlı tarama",
        description = "Yüklü kullanıcı uygulamalarında bilinen tehdit izleri ve temel cihaz güvenliği."
    ),
    DEEP(
        title = "Derin tarama",
        description = "Uygulama kodları, erişilebilen dosyalar ve cihaz ayarlarında ayrıntılı inceleme."
    );

    val includesFiles: Boolean
        get() = this == DEEP

    companion object {
        /**
         * A null or unrecognised stored name falls back to DEEP.
         */
        fun fromStored(value: String?): HomeScanModeV44 =
            entries.firstOrNull { it.name == value } ?: DEEP
    }
}
