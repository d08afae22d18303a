/*
 * Checks LessonBuilder on the stub Italian course with a fixed seed. It covers lesson order
 * (passive exercises, a word, a match, then active ones), review drawn only from earlier lessons,
 * practice length and positions, and how adjust and withoutListening rewrite exercises.
 */
package de.lorlevan.parla.engine

import de.lorlevan.parla.data.Codec
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LessonBuilderTest {
    private val course = Codec.parseCourse(File("stubs/courses/it.json").readText(), "h")
    /**
     * Random(7) fixes the random sequence, so counts and positions asserted below repeat on every
     * run.
     */
    private val builder = LessonBuilder(CourseIndex(course), Random(7))
    private val basics = course.skill("basics")!!

    /**
     * Gives the sentence of single-sentence exercises and null for Word and Match, so the tests
     * can compare sentence sets.
     */
    private fun Exercise.sentence() = when (this) {
        is Exercise.Bank -> sentence; is Exercise.Type -> sentence; is Exercise.Choice -> sentence
        is Exercise.Listen -> sentence; else -> null
    }

    @Test
    fun lessonOrderPassiveWordMatchActive() {
        val list = builder.lesson(basics, 0, listening = false, difficulty = 0.0)
        val fresh = basics.lessonSentences(0)
        assertEquals(8, list.size)
        // The first three items are passive: a Choice or a Bank toward German. Index 3 is the word
        // exercise and 4 the match.
        assertTrue(list.take(3).all { it is Exercise.Choice || (it is Exercise.Bank && it.toGerman) })
        assertTrue(list[3] is Exercise.Word && list[4] is Exercise.Match)
        // Lesson 0 has nothing to review: the active round is just its own sentences.
        assertEquals(fresh.toSet(), list.drop(5).map { it.sentence() }.toSet())
    }

    @Test
    fun reviewOnlyFromEarlierLessons() {
        val list = builder.lesson(basics, 1, listening = false, difficulty = 1.0)
        // Active exercises are those after the Match. At lesson 1 with difficulty 1.0 they are six
        // and cover all basics sentences, including those of lesson 0.
        val active = list.dropWhile { it !is Exercise.Match }.drop(1).mapNotNull { it.sentence() }
        assertEquals(6, active.size)
        assertEquals(basics.sentences.toSet(), active.toSet())
    }

    @Test
    fun practiceTakesTenSentencesWithMatchAndWord() {
        val list = builder.practice(course.skills, listening = false)
        assertEquals(12, list.size)
        // Practice gives 12 items, with the match at index 3 and the word at index 7.
        assertTrue(list[3] is Exercise.Match && list[7] is Exercise.Word)
    }

    @Test
    fun adjustCountsOnlyChangedExercisesAndWithoutListening() {
        val s = basics.sentences[0]
        val word = Exercise.Word("ciao" to "hallo", listOf("ciao", "no", "sì"))
        val list = listOf(Exercise.Listen(s), word, Exercise.Choice(s, listOf("a")),
            Exercise.Bank(s, true, listOf("x")), Exercise.Bank(s, true, listOf("x")))
        // Starting at index 1 with count 2, the Listen at 0 lies outside the range and the Word is
        // passed over without counting. The Choice becomes a Bank and the first Bank a Type, which
        // uses up the count, so list[4] stays as it was.
        val harder = builder.adjust(list, from = 1, harder = true, count = 2)
        assertEquals(listOf(list[0], word), harder.take(2))
        assertTrue(harder[2] is Exercise.Bank && harder[3] == Exercise.Type(s, true) && harder[4] == list[4])
        // withoutListening turns the Listen into a Bank of the same sentence with toGerman false.
        val bank = builder.withoutListening(list)[0] as Exercise.Bank
        assertEquals(s to false, bank.sentence to bank.toGerman)
    }
}
