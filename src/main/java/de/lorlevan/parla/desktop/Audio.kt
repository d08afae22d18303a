package de.lorlevan.parla.desktop

/**
 * Desktop audio output: text-to-speech through [Speech] plus the synthesized
 * feedback tones.
 */
class Audio {
    private val speech = Speech()

    /** Called once per missing language pack ([Speech.available] was false). */
    var onMissingVoice: (() -> Unit)? = null
    private val noticeShown = HashSet<String>()

    private var lastButtonText: String? = null
    private var lastButtonSlow = false

    val available: Boolean
        get() = speech.available

    fun setLanguage(tag: String) {
        speech.language = tag
    }

    fun speak(text: String, slow: Boolean = false) {
        if (!speech.available) {
            // The notice fires at most once per language tag, and only once the engine is ready.
            // Nothing is spoken either way.
            if (speech.ready && noticeShown.add(speech.language)) {
                onMissingVoice?.invoke()
            }
            return
        }
        speech.speak(text, slow)
    }

    fun speakButton(text: String) {
        // A second tap on the very same fresh speaker button plays the word slower.
        val slow = text == lastButtonText && !lastButtonSlow
        lastButtonText = text
        // Storing the slow flag makes a third tap on the same text normal speed again, so taps on
        // one button alternate normal, slow, normal.
        lastButtonSlow = slow
        speak(text, slow)
    }

    fun stop() = speech.stop()

    fun feedback(correct: Boolean, enabled: Boolean) {
        if (!enabled) return
        if (correct) Tones.correct() else Tones.wrong()
    }

    fun tap(enabled: Boolean) {
        if (enabled) Tones.tap()
    }

    fun pairFound(enabled: Boolean) {
        if (enabled) Tones.pair()
    }

    fun lessonComplete(enabled: Boolean) {
        if (enabled) Tones.lessonComplete()
    }

    fun release() = speech.release()
}
