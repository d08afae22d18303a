/*
 * Holds one immutable view of the app's session, courses, progress and settings; the selected
 * course is found from the settings.
 */
package de.lorlevan.parla.data

import de.lorlevan.parla.engine.Course
import de.lorlevan.parla.engine.Progress

/** Snapshot of the app's state: login, courses, progress and settings. */
data class AppState(
    val loggedIn: Boolean,
    val username: String?,
    val serverUrl: String,
    val courses: List<Course>,
    val progress: Progress,
    val settings: Codec.Settings,
    val pendingCount: Int,
    val largeText: Boolean = false,
    val syncing: Boolean = false,
    val offline: Boolean = false,
    val message: String? = null,
) {
    /**
     * Null when settings.course matches no course id; on duplicate ids, the first match wins.
     */
    val course: Course? get() = courses.firstOrNull { it.id == settings.course }
}
