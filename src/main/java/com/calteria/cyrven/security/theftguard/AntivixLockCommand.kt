/*
 * Turns recognized text into lock-code candidates. A bare wake phrase opens a 5-second window, so
 * the code can arrive in a later result. finals first returns any full candidates; otherwise a
 * wake-only text re-arms the window. Otherwise, while the window is open, finals parses up to
 * three texts as codes, then closes the window.
 */
package com.calteria.cyrven.security.theftguard

internal class AntivixLockCommand(
    private val now: () -> Long,
) {
    private var wakeUntil = 0L

    fun reset() {
        wakeUntil = 0
    }

    /**
     * Text counts as wake-only when appending a fixed four-digit code makes the parser return
     * exactly that code.
     */
    private fun wakeOnly(
        text: String,
    ): Boolean = TheftGuardVoicePhrase.parse(
        "${text.trim()} 1234",
    ) == "1234"

    fun onPartial(
        text: String,
    ): Boolean = wakeOnly(
        text,
    ).also {
        if (it) {
            wakeUntil = now() + 5_000
        }
    }

    fun finals(
        texts: List<String>,
    ): List<String> {
        val codes = TheftGuardVoicePhrase.candidates(
            texts,
        )
        if (codes.isNotEmpty()) {
            reset()
            return codes
        }
        if (texts.take(3).any(::wakeOnly)) {
            wakeUntil = now() + 5_000
            return emptyList()
        }
        // While the window is open, each of the first three texts is parsed with "Antivix"
        // prefixed, so a bare code heard after the wake phrase still yields a candidate.
        val directCodes = if (now() < wakeUntil) {
            texts.take(3).mapNotNull {
                TheftGuardVoicePhrase.parse(
                    "Antivix $it",
                )
            }
        } else {
            emptyList()
        }
        reset()
        return directCodes.distinct()
    }
}
