/*
 * Lists every screen as a closed set, so a when over Screen needs no else branch.
 */
package de.lorlevan.parla.ui

sealed class Screen {
    data object Home : Screen()
    data object CoursePicker : Screen()
    data class Lesson(val session: LessonSession) : Screen()

    data class Result(
        val title: String,
        val detail: String?,
        val xp: Int,
        val mistakes: Int,
        val goalReached: Boolean,
        val accuracy: Int?,
    ) : Screen()

    /**
     * Data-class equality compares this lambda by reference, so two Failed screens are equal only
     * with the same retry object.
     */
    data class Failed(val retry: () -> Unit) : Screen()
}
