package de.lorlevan.parla.data

import de.lorlevan.parla.engine.LearnEvent
import de.lorlevan.parla.engine.Progress
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local persistence: cached course lists/metadata, the mirrored server
 * progress, pending (unsynced) events, saved settings and the login state.
 * Everything here is plain JSON files plus a small key/value [Prefs] store.
 */
class LocalStore(
    private val prefs: Prefs,
    private val root: File,
    private val defaultServerUrl: String,
) {
    /**
     * Course files go into a subdirectory of root, so root must exist before any file is written.
     */
    init {
        root.mkdirs()
    }

    private val coursesDir = File(root, "courses").also { it.mkdirs() }

    // --- login state -------------------------------------------------------

    var serverUrl: String
        get() = prefs.getString("server_url") ?: defaultServerUrl
        set(v) = prefs.putString("server_url", v.trim().trimEnd('/'))

    var token: String?
        get() = prefs.getString("token")
        set(v) = prefs.putString("token", v)

    var username: String?
        get() = prefs.getString("username")
        set(v) = prefs.putString("username", v)

    var largeText: Boolean
        get() = prefs.getBoolean("large_text", false)
        set(v) = prefs.putBoolean("large_text", v)

    /** Local settings differ from what the server last confirmed. */
    var settingsDirty: Boolean
        get() = prefs.getBoolean("settings_dirty", false)
        set(v) = prefs.putBoolean("settings_dirty", v)

    // --- course bundles ----------------------------------------------------

    /** The cached course list plus its resource hash. */
    fun courseList(): Pair<String, List<Codec.CourseInfo>>? =
        read("courses.json")?.let {
            // An unreadable or malformed cache file yields null, the same as having no cache at
            // all.
            runCatching { Codec.parseCourseList(JSONObject(it)) }.getOrNull()
        }

    fun saveCourseList(hash: String, list: List<Codec.CourseInfo>) {
        write(File(root, "courses.json"), Codec.courseListJson(hash, list).toString())
    }

    /** A cached course bundle (raw text), or null. */
    fun courseText(id: String): String? =
        File(coursesDir, "$id.json").takeIf { it.exists() }?.readText()

    /**
     * The id becomes the file name, so courseText, saveCourse and deleteCourse must all get the
     * same id.
     */
    fun saveCourse(id: String, text: String) {
        write(File(coursesDir, "$id.json"), text)
    }

    /**
     * Deleting a course that was never cached does nothing.
     */
    fun deleteCourse(id: String) {
        File(coursesDir, "$id.json").delete()
    }

    // --- progress & sync queue ---------------------------------------------

    /** The last server-mirrored progress; default state if nothing was cached yet. */
    fun serverProgress(): Progress =
        read("progress.json")
            ?.let { runCatching { Codec.parseProgress(JSONObject(it)) }.getOrNull() }
            ?: Progress()

    fun saveServerProgress(p: Progress) {
        write(File(root, "progress.json"), Codec.progressJson(p).toString())
    }

    /**
     * A missing or malformed queue file reads as an empty queue.
     */
    fun pending(): List<LearnEvent> =
        read("pending.json")
            ?.let { runCatching { Codec.parseEvents(JSONArray(it)) }.getOrNull() }
            ?: emptyList()

    fun savePending(list: List<LearnEvent>) {
        write(File(root, "pending.json"), Codec.eventsJson(list).toString())
    }

    // --- settings ----------------------------------------------------------

    fun settings(): Codec.Settings =
        read("settings.json")
            ?.let { runCatching { Codec.parseSettings(JSONObject(it)) }.getOrNull() }
            ?: Codec.Settings()

    fun saveSettings(s: Codec.Settings) {
        write(File(root, "settings.json"), Codec.settingsJson(s).toString())
    }

    // --- account switch ----------------------------------------------------

    /** Forget login, cached progress/settings and sync queue (courses stay). */
    fun clearAccount() {
        // serverUrl, largeText and the cached courses survive an account switch.
        prefs.putString("token", null)
        prefs.putString("username", null)
        settingsDirty = false
        // These files are deleted directly, so the next read of each returns its default.
        listOf("progress.json", "pending.json", "settings.json").forEach {
            File(root, it).delete()
        }
    }

    // --- file helpers ------------------------------------------------------

    private fun read(name: String): String? =
        File(root, name).takeIf { it.exists() }?.readText()

    /** Write via temp file + rename. */
    @Synchronized
    private fun write(file: File, text: String) {
        // The new text is fully written before it replaces the target, so a failed write leaves
        // the old file intact. Writes share this instance's lock, so two callers never use the
        // same .tmp file at once.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(text)
        // File.renameTo may refuse to replace an existing file on some platforms. The target is
        // then deleted and the rename retried, which leaves a short gap with no file.
        if (!tmp.renameTo(file)) {
            file.delete()
            tmp.renameTo(file)
        }
    }
}
