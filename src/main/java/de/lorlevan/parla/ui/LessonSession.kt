package de.lorlevan.parla.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import de.lorlevan.parla.engine.Course
import de.lorlevan.parla.engine.CourseIndex
import de.lorlevan.parla.engine.Exercise
import de.lorlevan.parla.engine.ProgressLogic

/**
 * Runtime state of one lesson: the exercise queue, the current feedback
 * and the tallies for the completion screen.
 */
class LessonSession(
    val course: Course,
    val index: CourseIndex,
    exercises: List<Exercise>,
    /** null = practice mode. */
    val skillId: String?,
    val lessonIndex: Int?,
    /** Skill ids practised in this session. */
    val practiceSkills: List<String>,
    val difficulty: Double,
) {
    var exercises by mutableStateOf(exercises)
    /**
     * Throws IndexOutOfBoundsException when position is outside exercises, so the list must not be
     * empty while position starts at 0.
     */
    val current: Exercise get() = exercises[position]
    /** Practice = no skill of its own. */
    val isPractice: Boolean get() = skillId == null
    var position by mutableIntStateOf(0)

    var hearts by mutableIntStateOf(ProgressLogic.HEARTS)
    var mistakes by mutableIntStateOf(0)
    var feedback by mutableStateOf<Feedback?>(null)
    /**
     * Plain fields from here on: writing them does not trigger recomposition, unlike the
     * state-backed fields above.
     */
    var failed = false

    var answered = 0
    var correctAnswers = 0
    var rightInARow = 0
    var wrongInARow = 0

    data class Feedback(
        val correct: Boolean,
        val note: String?,
        val solution: String,
        val skipped: Boolean = false,
    )
}
