/*
 * Checks Codec parsing and serialising. It covers course defaults for lesson size, colour and
 * level, an events round trip that drops unknown types, and settings without a course. It also
 * checks CourseIndex display and hint lookups on the stub Italian course.
 */
package de.lorlevan.parla.data

import de.lorlevan.parla.engine.CourseIndex
import de.lorlevan.parla.engine.LearnEvent
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CodecTest {
    /**
     * Builds a one-skill course from lessonSize, color and level, so each assertion varies one of
     * them; "h" is passed as the second argument.
     */
    private fun course(size: Int, color: String, level: String) = Codec.parseCourse("""{"id":"x","name":"X","tts":"xx",
        "lessonSize":$size,"skills":[{"id":"s","title":"S","row":0,"color":"$color","level":"$level","sentences":[]}]}""", "h")

    @Test
    fun courseDefaults() {
        // lessonSize 0 becomes 1 and 50 is capped at 20. The six-digit colour gains alpha FF,
        // while "#fff" falls back to 0xFF1CB0F6. An empty level reads as null.
        assertEquals(1, course(0, "#58cc02", "").skills[0].lessonSize)
        assertEquals(20, course(50, "#58cc02", "").skills[0].lessonSize)
        assertEquals(0xFF58CC02L, course(4, "#58cc02", "").skills[0].color)
        assertEquals(0xFF1CB0F6L, course(4, "#fff", "").skills[0].color)
        assertNull(course(4, "#fff", "").skills[0].level)
        assertEquals("B1", course(4, "#fff", "B1").skills[0].level)
    }

    @Test
    fun eventsRoundTripAndUnknownTypeDropped() {
        val events = listOf(
            LearnEvent.Lesson("a", "it", "basics", 1, 12, "2026-12-01", 5, 4, 6),
            LearnEvent.Practice("b", "it", listOf("basics", "food"), 10, "2026-12-01", 6, 3, 4),
            LearnEvent.Reset("c", "it", "2026-12-02", 7),
        )
        // An entry of type "quiz" is appended. Parsing must drop it and give back exactly the
        // three events.
        val json = Codec.eventsJson(events).put(JSONObject().put("id", "d").put("course", "it").put("type", "quiz"))
        assertEquals(events, Codec.parseEvents(JSONArray(json.toString())))
    }

    @Test
    fun settingsWithNullCourse() {
        val settings = Codec.Settings(goal = 30, sound = false, listen = true, course = null)
        assertEquals(settings, Codec.parseSettings(JSONObject(Codec.settingsJson(settings).toString())))
        // An empty course string parses as a null course.
        assertNull(Codec.parseSettings(JSONObject().put("course", "")).course)
    }

    @Test
    fun courseIndexDisplayAndHint() {
        val index = CourseIndex(Codec.parseCourse(File("stubs/courses/it.json").readText(), "h"))
        // "Ciao" is shown lower-cased while the name "Marco" keeps its capital. Hints must find
        // "pane," despite the comma, and with the flag set they map "Brot" back to "pane"; a name
        // has no hint.
        assertEquals("Marco" to "ciao", index.display("Marco", false) to index.display("Ciao", false))
        assertEquals("Rom", index.display("Rom", true))
        assertEquals("der / das", index.hint("Il", false))
        assertEquals("Brot", index.hint("pane,", false))
        assertEquals("pane", index.hint("Brot", true))
        assertNull(index.hint("Marco", false))
    }
}
