/*
 * Models learner activity as a closed set of events: a lesson in one skill, a practice session
 * over several skills, or a course reset, each carrying an id, course, XP, day and timestamp.
 */
package de.lorlevan.parla.engine

sealed class LearnEvent {
    abstract val id: String
    abstract val course: String
    abstract val xp: Int
    abstract val day: String
    abstract val at: Long

    data class Lesson(
        override val id: String, override val course: String, val skill: String, val lesson: Int,
        override val xp: Int, override val day: String, override val at: Long, val correct: Int = 0, val total: Int = 0,
    ) : LearnEvent()

    data class Practice(
        override val id: String, override val course: String, val skills: List<String>,
        override val xp: Int, override val day: String, override val at: Long, val correct: Int = 0, val total: Int = 0,
    ) : LearnEvent()

    data class Reset(override val id: String, override val course: String, override val day: String, override val at: Long) : LearnEvent() {
        /**
         * A reset carries no XP, so zero is fixed here instead of passed in.
         */
        override val xp: Int get() = 0
    }
}
