/*
 * Builds short feedback cues as 16-bit mono PCM at SAMPLE_RATE. Each cue is a list of Note values
 * that render sums into one buffer, optionally adds two delayed copies, smooths with a low-pass
 * filter and encodes as little-endian bytes. Each buffer is computed on first access and then
 * reused.
 */
package de.lorlevan.parla.audio

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** Synthesised feedback sounds as short 16-bit little-endian mono PCM buffers. */
object FeedbackSounds {
    const val SAMPLE_RATE = 44100
    private const val LEAD = 0.005   // silence before the first note
    private const val TAIL = 0.12

    /**
     * Times and lengths are in seconds, and volume scales the summed waveform. Octave is the
     * weight of an added sine at twice freq, and glideTo, if set, is the frequency reached by the
     * end of the note.
     */
    private class Note(
        val freq: Double,
        val start: Double,
        val length: Double,
        val volume: Double,
        val decay: Double,
        val attack: Double = 0.008,
        val octave: Double = 0.0,
        val glideTo: Double? = null,
    )

    // Correct answer: soft two-note chime (E5 then A5), with a quiet octave.
    val correct: ByteArray by lazy {
        render(listOf(
            Note(659.25, 0.0, 0.50, 0.11, 6.0, octave = 0.12),
            Note(880.0, 0.085, 0.70, 0.12, 5.0, octave = 0.12)))
    }

    // Wrong answer: a soft downward minor-third.
    val wrong: ByteArray by lazy {
        render(listOf(
            Note(392.0, 0.0, 0.25, 0.09, 9.0, attack = 0.012, octave = 0.06),
            Note(329.63, 0.11, 0.35, 0.09, 8.0, attack = 0.012, octave = 0.06)))
    }

    // Pick a card: a crisp high tick gliding down, without echo.
    val tap: ByteArray by lazy {
        render(listOf(
            Note(700.0, 0.0, 0.08, 0.07, 45.0, attack = 0.003, glideTo = 560.0)),
            echo = false)
    }

    // A matching pair: a single soft, happy chime.
    val pair: ByteArray by lazy {
        render(listOf(Note(880.0, 0.0, 0.35, 0.08, 10.0, octave = 0.1)))
    }

    // Lesson completed: C–E–G arpeggio landing on an octave.
    val lessonComplete: ByteArray by lazy {
        render(listOf(
            Note(523.25, 0.00, 0.45, 0.10, 6.0, octave = 0.12),
            Note(659.25, 0.11, 0.45, 0.10, 6.0, octave = 0.12),
            Note(783.99, 0.22, 0.50, 0.10, 5.5, octave = 0.12),
            Note(1046.50, 0.33, 1.00, 0.11, 3.5, octave = 0.10),
            Note(523.25, 0.33, 1.0, 0.035, 2.5, attack = 0.04),
            Note(659.25, 0.33, 1.0, 0.035, 2.5, attack = 0.04),
            Note(783.99, 0.33, 1.0, 0.035, 2.5, attack = 0.04)))
    }

    private fun render(notes: List<Note>, echo: Boolean = true): ByteArray {
        val sampleRate = SAMPLE_RATE.toDouble()
        val lead = (LEAD * sampleRate).toInt()
        val echoGapA: Int = (0.075 * sampleRate).toInt()
        val echoGapB: Int = (0.150 * sampleRate).toInt()
        // At 44100 Hz the tap cue gives 220 lead + 3528 note + 5292 tail = 9040 samples. The echo
        // gap is added only when echo is on, so the later echo copy still fits.
        val total = lead + notes.maxOf { (it.start * sampleRate).toInt() + (it.length * sampleRate).toInt() } +
                (if (echo) echoGapB else 0) + (TAIL * sampleRate).toInt()
        val dry = DoubleArray(total)

        for (note in notes) {
            val from = lead + (note.start * sampleRate).toInt()
            val count = (note.length * sampleRate).toInt()
            var phase = 0.0
            for (i in 0 until count) {
                val time = i / sampleRate
                // Linear glide, for example tap goes from 700 Hz at i=0 to 630 Hz halfway.
                val freq = note.glideTo?.let { note.freq + (it - note.freq) * (i.toDouble() / count) }
                    ?: note.freq
                // The phase is accumulated rather than computed as freq*time, so a changing
                // frequency does not make the waveform jump.
                phase += 2 * PI * freq / sampleRate
                val attack = minOf(1.0, time / note.attack)
                // Squared attack ramp (about 353 samples for 0.008 s), then exponential decay,
                // then a linear fade over the last 882 samples (20 ms) so the note ends at zero.
                val envelope = attack * attack * exp(-note.decay * time) *
                    minOf(1.0, (count - i) / (sampleRate * 0.02))
                val sample = sin(phase) + note.octave * sin(2 * phase)
                dry[from + i] += sample * envelope * note.volume
            }
        }

        // Two subtle echo taps a little later.
        val mixed = if (echo) {
            // Each echo reads only the dry signal, so the echoes are not fed back into themselves.
            DoubleArray(total) { j ->
                dry[j] +
                    (if (j >= echoGapA) 0.18 * dry[j - echoGapA] else 0.0) +
                    (if (j >= echoGapB) 0.07 * dry[j - echoGapB] else 0.0)
            }
        } else dry
        // One-pole low-pass at ~3.5 kHz, then clamp to 16-bit PCM.
        val cutoff = 3500.0
        // alpha is about 0.39 for 3500 Hz at 44100 Hz; each output sample moves that fraction
        // toward the input.
        val alpha = 1 - exp(-2 * PI * cutoff / sampleRate)
        var previous = 0.0
        val out = ByteArray(total * 2)
        for (n in 0 until total) {
            previous += alpha * (mixed[n] - previous)
            // Clamping keeps overlapping notes from going past the 16-bit range.
            val s = (previous.coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt()
            // Low byte first; shr keeps the sign, so negative samples encode as two's complement.
            out[2 * n] = (s and 0xFF).toByte()
            out[2 * n + 1] = ((s shr 8) and 0xFF).toByte()
        }
        return out
    }
}
