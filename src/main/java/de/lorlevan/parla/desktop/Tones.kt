package de.lorlevan.parla.desktop

import de.lorlevan.parla.audio.FeedbackSounds
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/**
 * Desktop audio feedback: the FeedbackSounds cues, streamed to a
 * SourceDataLine. Runs on one background thread so a tap sound never
 * blocks the UI.
 */
object Tones {
    /**
     * One thread plays cues strictly in order; each waits until the previous has drained.
     */
    private val player: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "tones").apply { isDaemon = true }
    }
    /**
     * Cue bytes are written unchanged, so they play as signed 16-bit little-endian mono.
     */
    private val format = AudioFormat(FeedbackSounds.SAMPLE_RATE.toFloat(), 16, 1, true, /* bigEndian = */ false)

    // Opened on first use, reopened after a failure.
    private var line: SourceDataLine? = null

    fun tap() = play(FeedbackSounds.tap)
    fun correct() = play(FeedbackSounds.correct)
    fun pair() = play(FeedbackSounds.pair)
    fun wrong() = play(FeedbackSounds.wrong)
    fun lessonComplete() = play(FeedbackSounds.lessonComplete)

    private fun play(pcm: ByteArray) {
        player.execute {
            try {
                // Only the single "tones" thread reads or writes line, so it needs no lock.
                val l = line ?: AudioSystem.getSourceDataLine(format).also {
                    // 8_820 bytes is 4_410 two-byte mono frames, 100 ms at 44_100 Hz.
                    it.open(format, 8_820) // ~100 ms buffer
                    line = it
                }
                l.start()
                l.write(pcm, 0, pcm.size)
                l.drain() // block until the cue has played
                l.stop()
                l.flush()
            } catch (_: Throwable) {
                // Audio feedback is never essential; drop the line so the next cue reopens it.
                try { line?.close() } catch (_: Throwable) {}
                line = null
            }
        }
    }
}
