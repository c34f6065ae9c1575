/*
 * An InterruptedException subclass with a fixed message, for reporting that a scan stopped.
 */
package com.calteria.cyrven.security.apk

class AntivixAdmissionCancelledV42 : InterruptedException("Tarama durduruldu.")
