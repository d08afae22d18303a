package de.lorlevan.parla.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import de.lorlevan.parla.engine.Course
import de.lorlevan.parla.engine.ProgressLogic
import de.lorlevan.parla.engine.Skill
import de.lorlevan.parla.engine.SkillProgress

/**
 * Info section of the unit sheet: the "Stufe" row (only when the level is known),
 * the "Schwierigkeit" row always, and, once answers exist, "Richtige Antworten" as the
 * accuracy in percent: `(accuracy * 100).toInt()` (truncation, not rounding).
 */
class UnitSheetInfoContent(
    private val skill: Skill,
    private val vm: AppViewModel,
    private val course: Course,
    private val sp: SkillProgress,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        val level = skill.level
        // The divider follows "Stufe" only when that row exists, so a skill without a level starts
        // at "Schwierigkeit" with no leading divider.
        if (level != null) {
            ListRow(title = "Stufe", boldValue = level)
            RowDivider()
        }
        ListRow(title = "Schwierigkeit", boldValue = ProgressLogic.difficultyLabel(vm.difficulty(course, skill)))
        // No percentage is shown before the first answer. For example, an accuracy of 0.996 shows
        // "99 %".
        if (sp.answers > 0) {
            RowDivider()
            ListRow(title = "Richtige Antworten", boldValue = "${(sp.accuracy * 100).toInt()} %")
        }
    }
}
