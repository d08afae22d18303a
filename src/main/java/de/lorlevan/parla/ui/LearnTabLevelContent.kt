/*
 * Renders one level's skills as a section of unit rows with dividers between them, and routes each
 * row's click into one of two shared states held by the caller. At click time,
 * ProgressLogic.rowOpen is checked against the current progress and course. An open row sets
 * openState to the skill, and a locked row sets lockedInfoState instead.
 */
package de.lorlevan.parla.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import de.lorlevan.parla.data.AppState
import de.lorlevan.parla.engine.Course
import de.lorlevan.parla.engine.Progress
import de.lorlevan.parla.engine.ProgressLogic
import de.lorlevan.parla.engine.Skill

/** Section of one level in the Learn tab, listing its skills as unit rows. */
class LearnTabLevelContent(
    private val level: String,
    private val skills: List<Skill>,
    private val state: AppState,
    private val course: Course,
    private val progress: Progress,
    private val openState: MutableState<Skill?>,
    private val lockedInfoState: MutableState<Skill?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Section(levelName(level)) {
            // Dividers go only between rows, because index 0 gets none, so three skills give two
            // dividers.
            skills.forEachIndexed { index, skill ->
                if (index > 0) RowDivider(66.dp)
                // The click lambda is remembered per progress, course and skill, so a new progress
                // value yields a new lambda and the open-or-locked check never uses stale
                // progress.
                UnitRow(
                    state = state,
                    course = course,
                    skill = skill,
                    onClick = remember(progress, course, skill) {
                        {
                            // An open row opens the skill; a locked one shows why it is locked.
                            if (ProgressLogic.rowOpen(progress, course, skill.row)) {
                                openState.value = skill
                            } else {
                                lockedInfoState.value = skill
                            }
                        }
                    },
                )
            }
        }
    }
}
