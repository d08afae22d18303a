/*
 * Reads text aloud, with every probe, synthesis and process call queued on one daemon worker
 * thread so they run in order. On Windows a long-running PowerShell child first announces its
 * voice languages on a VOICES line, then answers each request line with a WAV, NOVOICE or ERR
 * line; the WAV bytes are cached and played through a Clip. Other platforms launch spd-say or
 * espeak once per utterance. A shared generation counter, bumped by speak, stop and release, lets
 * queued or running work see that it has been superseded.
 */
package de.lorlevan.parla.desktop

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.LineEvent

/**
 * Reads text aloud.
 *
 * Windows uses the system speech synthesizer driven from a single
 * long-running PowerShell process, which reports the available voice
 * languages and returns each utterance as WAV data that is then played
 * through a [Clip].
 *
 * Other platforms use `spd-say` or `espeak` when present; the feature
 * simply stays absent when neither exists.
 */
class Speech {
    /**
     * Written only by updateAvailability on the worker, so it stays false until the startup probe
     * has run.
     */
    @Volatile var available = false
        private set

    /**
     * True once the worker has finished probing for a tool. Until then
     * [available] hasn't been decided.
     */
    @Volatile var ready = false
        private set

    /** BCP-47 tag of the language currently being read, e.g. `ta-IN`. */
    @Volatile var language: String = "en-GB"
        set(tag) {
            field = tag
            // Queued rather than run inline so it sees windowsLanguages or linuxTool after the
            // startup probe, which is queued earlier on the same thread.
            worker.execute { updateAvailability() }
        }

    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "speech").apply { isDaemon = true }
    }
    /**
     * A task that captured a value other than the current one is stale and skips its work or
     * playback.
     */
    private val generation = AtomicInteger()

    /**
     * These process and pipe fields are used on the worker thread, apart from release.
     */
    private var psProcess: Process? = null
    private var psInput: BufferedWriter? = null
    private var psOutput: BufferedReader? = null
    private var windowsLanguages: List<String> = emptyList()
    /**
     * Counts PowerShell restarts; requestWav allows two (checks at 0 and 1 restart) and returns
     * null from the third on.
     */
    private var restarts = 0
    /**
     * The access-ordered map evicts the least recently used WAV once a 201st entry is added.
     */
    private val cache = object : LinkedHashMap<String, ByteArray>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?) = size > 200
    }
    /**
     * Volatile because stop and release clear it from the caller's thread while the worker sets
     * it.
     */
    @Volatile private var clip: Clip? = null

    private var linuxTool: String? = null
    private var currentProcess: Process? = null

    private fun updateAvailability() {
        // Only primary subtags are compared, so language "ta-IN" matches a voice listed as
        // "TA-LK".
        val primary = language.substringBefore('-').lowercase()
        available = if (DesktopPlatform.isWindows) {
            windowsLanguages.any { it.lowercase().substringBefore('-') == primary }
        } else {
            linuxTool != null
        }
    }

    fun speak(text: String, slow: Boolean = false) {
        if (!available || text.isBlank()) return
        val clean = text.replace('\n', ' ').trim()
        // Three quick calls enqueue generations 1, 2 and 3; tasks 1 and 2 then fail the check
        // below and only the last text is spoken.
        val gen = generation.incrementAndGet()
        // Captured now so a later language change doesn't alter an utterance already queued.
        val lang = language
        worker.execute {
            if (gen != generation.get()) return@execute
            try {
                if (DesktopPlatform.isWindows) {
                    speakWindows(clean, lang, slow, gen)
                } else {
                    speakLinux(clean, lang, slow)
                }
            } catch (t: Exception) {
                StderrLogger.warn("Speaking failed", t)
            }
        }
    }

    fun stop() {
        generation.incrementAndGet()
        stopClip()
        // The clip stops at once on the caller's thread, while the process, owned by the worker,
        // is destroyed in order with its other tasks.
        worker.execute { currentProcess?.destroy() }
    }

    fun release() {
        generation.incrementAndGet()
        stopClip()
        runCatching {
            // Asks the script to exit before the process is destroyed; runCatching absorbs a pipe
            // that is already closed.
            psInput?.write("EXIT\n")
            psInput?.flush()
        }
        psProcess?.destroy()
        currentProcess?.destroy()
        worker.shutdownNow()
    }

    init {
        worker.execute {
            try {
                if (DesktopPlatform.isWindows) startWindows() else linuxTool = findLinuxTool()
            } catch (t: Exception) {
                StderrLogger.warn("Text-to-speech unavailable", t)
            }
            updateAvailability()
            // Set after availability so a reader that sees ready true also sees the decided value
            // through the volatile writes.
            ready = true
        }
    }

    private fun startWindows() {
        val script = Speech::class.java.getResourceAsStream("/speech.ps1")!!
            .use { it.readBytes().toString(Charsets.UTF_8) }
        // PowerShell's -EncodedCommand takes Base64 of UTF-16LE text.
        val encoded = Base64.getEncoder().encodeToString(
            script.toByteArray(Charsets.UTF_16LE)
        )
        val process = ProcessBuilder(
            "powershell.exe", "-NoLogo", "-NoProfile", "-NonInteractive",
            "-ExecutionPolicy", "Bypass", "-WindowStyle", "Hidden",
            "-EncodedCommand", encoded
        ).redirectErrorStream(true).start()
        psProcess = process
        // ASCII is enough because each request holds only the tag, a digit and Base64.
        psInput = BufferedWriter(OutputStreamWriter(process.outputStream, Charsets.US_ASCII), 8192)
        psOutput = BufferedReader(InputStreamReader(process.inputStream, Charsets.UTF_8), 8192)
        var line: String?
        do {
            line = psOutput!!.readLine()
        } while (line != null && !line.startsWith("VOICES"))
        // If output ends before a VOICES line, the list is empty and Windows speech stays
        // unavailable.
        windowsLanguages = (line ?: "").removePrefix("VOICES")
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }
        System.err.println("[Parla] Windows voices: ${windowsLanguages.joinToString().ifEmpty { "none" }}")
    }

    private fun speakWindows(text: String, lang: String, slow: Boolean, gen: Int) {
        // Synthesized audio is cached by language, speed and text.
        val key = "$lang|$slow|$text"
        // A null reply is never cached, so the same text is requested again next time.
        val wav = synchronized(cache) { cache[key] } ?: requestWav(lang, slow, text)?.also {
            synchronized(cache) { cache[key] = it }
        } ?: return
        // Synthesis can take a while, so a stop or newer speak during it cancels playback here.
        if (gen != generation.get()) return
        play(wav, gen)
    }

    private fun requestWav(lang: String, slow: Boolean, text: String): ByteArray? {
        if (psProcess?.isAlive != true) {
            if (restarts++ >= 2) return null
            startWindows()
        }
        val writer = psInput ?: return null
        val reader = psOutput ?: return null
        val b64 = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))
        writer.write("$lang|${if (slow) 1 else 0}|$b64\n")
        writer.flush()
        // Lines that are not a reply are skipped.
        while (true) {
            val result = reader.readLine() ?: return null
            if (result.startsWith("WAV ")) return Base64.getDecoder().decode(result.substring(4).trim())
            if (result == "NOVOICE") return null
            if (result.startsWith("ERR")) {
                StderrLogger.warn("Windows speech: ${result.removePrefix("ERR").trim()}", null)
                return null
            }
        }
    }

    private fun play(wav: ByteArray, gen: Int) {
        stopClip()
        val stream = AudioSystem.getAudioInputStream(ByteArrayInputStream(wav))
        val newClip = AudioSystem.getClip()
        // Closing on STOP frees the audio line whether playback ended or was stopped.
        newClip.addLineListener { event ->
            if (event.type == LineEvent.Type.STOP) newClip.close()
        }
        newClip.open(stream)
        clip = newClip
        newClip.start()
        // A stop() between the generation check in speakWindows and `clip = newClip` found no clip
        // to stop, so the clip is stopped here.
        if (gen != generation.get()) stopClip()
    }

    private fun stopClip() {
        val current = clip ?: return
        runCatching {
            current.stop()
            current.close()
        }
        clip = null
    }

    /**
     * Tried in list order, so spd-say wins when several tools are on PATH.
     */
    private fun findLinuxTool(): String? = listOf("spd-say", "espeak-ng", "espeak").firstOrNull { tool ->
        (System.getenv("PATH") ?: "").split(':').any { File(it, tool).canExecute() }
    }

    private fun speakLinux(text: String, lang: String, slow: Boolean) {
        val tool = linuxTool ?: return
        val primary = lang.substringBefore('-')
        // Ends the previous utterance so voices never overlap.
        currentProcess?.destroy()
        currentProcess = ProcessBuilder(
            if (tool == "spd-say") listOf(tool, "-w", "-C", "-l", primary, "-r", if (slow) "-60" else "-10", text)
            else listOf(tool, "-v", primary, "-s", if (slow) "90" else "150", text)
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    }
}
