/*
 * Tests ProgressLogic by folding LearnEvent values into a Progress with ProgressLogic.apply
 * against a course that Codec parses from a file. The tests then check the per-skill
 * SkillProgress, the xp per day, how strength falls over time, the streak, the difficulty blend
 * and the difficulty labels. Each test starts from an empty Progress, so the tests share only the
 * parsed course.
 */
package de.lorlevan.parla.engine

import de.lorlevan.parla.data.Codec
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProgressLogicTest {
    /**
     * The path is relative to the working directory, so the tests must run where
     * stubs/courses/it.json resolves; "h" is passed as the hash.
     */
    private val course = Codec.parseCourse(File("stubs/courses/it.json").readText(), "h")
    private val basics = course.skill("basics")!!
    /**
     * The id joins the lesson number and the timestamp, so lessons at different times count as
     * distinct events; the assertions expect each lesson to add 10 xp to its day.
     */
    private fun lesson(n: Int, at: Long, day: String = "2026-12-01", correct: Int = 0, total: Int = 0) =
        LearnEvent.Lesson("l$n$at", "it", "basics", n, 10, day, at, correct, total)
    private fun Progress.apply(e: LearnEvent) = ProgressLogic.apply(this, e, course)
    /**
     * One day in milliseconds, the unit of the event timestamps used below.
     */
    private val day = 86_400_000L

    @Test
    fun lessonFirstCompletionReplayAndRepetition() {
        val one = Progress().apply(lesson(0, 100))
        assertEquals(SkillProgress(1, 0, 0), one.skill("it", "basics"))
        val done = one.apply(lesson(1, 200))
        assertEquals(SkillProgress(2, 200, 1), done.skill("it", "basics"))
        // Replaying lesson 0 at 150, earlier than the stored 200, must keep 200 and raise only the
        // third field. An event for a skill the course lacks must leave progress unchanged.
        val replay = done.apply(lesson(0, 150))
        assertEquals(SkillProgress(2, 200, 2), replay.skill("it", "basics"))
        assertEquals(30, replay.xp["2026-12-01"])
        assertEquals(done, ProgressLogic.apply(done, lesson(0, 1).copy(skill = "nope"), course))
    }

    @Test
    fun practiceResetAndXpPerDay() {
        val p = Progress().apply(lesson(0, 100)).apply(lesson(1, 100, day = "2026-12-02"))
        // "food" gets no entry, and the practice's 10 xp joins that day's lesson xp, making 20.
        val practiced = p.apply(LearnEvent.Practice("p", "it", listOf("basics", "food"), 10, "2026-12-02", 500))
        assertEquals(SkillProgress(2, 500, 2), practiced.skill("it", "basics"))
        assertNull(practiced.courses["it"]!!["food"])
        assertEquals(mapOf("2026-12-01" to 10, "2026-12-02" to 20), practiced.xp)
        // Reset empties the course data but keeps the xp history.
        val reset = practiced.apply(LearnEvent.Reset("r", "it", "2026-12-03", 600))
        assertEquals(Progress(emptyMap(), practiced.xp), reset)
    }

    @Test
    fun strengthFallsOverTime() {
        val done = Progress().apply(lesson(0, 0)).apply(lesson(1, 1_000))
        // The expected strength is 5 at completion, 3 a day later, 1 after 100 days, and 0 without
        // progress.
        assertEquals(5, ProgressLogic.strength(done, course, basics, 1_000))
        assertEquals(3, ProgressLogic.strength(done, course, basics, 1_000 + day))
        assertEquals(1, ProgressLogic.strength(done, course, basics, 1_000 + 100 * day))
        assertEquals(0, ProgressLogic.strength(Progress(), course, basics, 0))
    }

    @Test
    fun streakCountsYesterday() {
        val today = LocalDate.of(2026, 12, 16)
        val xp = mapOf("2026-12-15" to 10, "2026-12-14" to 5, "2026-12-12" to 10)
        // With xp on the two days before today and a gap before them, the streak is 2 without
        // today, 3 with today, and 0 when checked two days later.
        assertEquals(2, ProgressLogic.streak(xp, today))
        assertEquals(3, ProgressLogic.streak(xp + ("2026-12-16" to 1), today))
        assertEquals(0, ProgressLogic.streak(xp, today.plusDays(2)))
    }

    @Test
    fun blendDifficultyAndLabel() {
        // An empty prior (weight 0) yields 5/10 with count 10, and 0/0 leaves the prior unchanged.
        // The labels split between 0.33 and 0.34, and again at 0.67.
        assertEquals(0.5 to 10, ProgressLogic.blend(0.0, 0, 5, 10))
        assertEquals(0.675, ProgressLogic.blend(0.5, 10, 4, 4).first, 1e-9)
        assertEquals(0.5 to 10, ProgressLogic.blend(0.5, 10, 0, 0))
        assertEquals(1.0 / 3, ProgressLogic.difficulty(Progress(), course, basics), 1e-9)
        val good = Progress().apply(lesson(0, 0, correct = 100, total = 100))
        assertEquals(1.0, ProgressLogic.difficulty(good, course, basics), 1e-9)
        assertEquals(listOf("Leicht", "Mittel", "Schwer"), listOf(0.33, 0.34, 0.67).map(ProgressLogic::difficultyLabel))
    }
}
