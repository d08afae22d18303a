/*
 * Checks LocalStore persistence by opening a second store on the same temporary directory.
 * clearAccount must keep the server address, the large-text flag and cached courses, while token,
 * name, settings, pending events, server progress and the dirty flag return to defaults. Damaged
 * JSON files must read as defaults.
 */
package de.lorlevan.parla.data

import de.lorlevan.parla.desktop.PropertiesPrefs
import de.lorlevan.parla.engine.LearnEvent
import de.lorlevan.parla.engine.Progress
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalStoreTest {
    private val dir = Files.createTempDirectory("store").toFile()
    /**
     * Each call makes a new instance over the same files, so a second store sees only what was
     * written to disk.
     */
    private fun store() = LocalStore(PropertiesPrefs(File(dir, "prefs.properties")), File(dir, "data"), "https://default")

    @Test
    fun clearAccountKeepsServerLargeTextAndCourses() {
        val s = store()
        s.serverUrl = "http://host:1/"
        s.largeText = true
        s.token = "t"; s.username = "anna"; s.settingsDirty = true
        s.saveCourse("it", "{}")
        s.saveCourseList("h", listOf(Codec.CourseInfo("it", "Italienisch", "", 1, "c")))
        s.saveSettings(Codec.Settings(course = "it"))
        s.savePending(listOf(LearnEvent.Reset("r", "it", "2026-12-01", 1)))
        s.saveServerProgress(Progress(xp = mapOf("2026-12-01" to 5)))
        s.clearAccount()
        val again = store()
        // The server URL was set with a trailing slash and must be read back without it.
        assertEquals("http://host:1" to true, again.serverUrl to again.largeText)
        assertEquals("{}", again.courseText("it"))
        assertEquals("h", again.courseList()!!.first)
        assertNull(again.token ?: again.username)
        assertEquals(Codec.Settings(), again.settings())
        assertTrue(again.pending().isEmpty() && !again.settingsDirty)
        assertEquals(Progress(), again.serverProgress())
    }

    @Test
    fun damagedFilesReadAsDefaults() {
        val s = store()
        listOf("progress.json", "pending.json", "settings.json", "courses.json").forEach {
            // Broken JSON is written straight into the data files. Each reader must fall back to
            // its default, and courseList to null.
            File(dir, "data/$it").writeText("{kaputt")
        }
        assertEquals(Progress(), s.serverProgress())
        assertEquals(Codec.Settings(), s.settings())
        assertTrue(s.pending().isEmpty())
        assertNull(s.courseList())
    }
}
