/*
 * Shows the Learn tab for the chosen course, or a prompt to choose one. With a course, a header
 * shows the streak and today's XP against the goal. Buttons continue the next lesson or practise
 * weak units, and the course's skills follow, grouped by level. Two remembered nullable skills
 * control the unit sheet and the lock note: a non-null value shows the dialog and closing it
 * resets the value to null. `UnitRow` and `UnitSheet` read lesson counts and completion from
 * `ProgressLogic` and the course progress.
 */
package de.lorlevan.parla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lorlevan.parla.data.AppState
import de.lorlevan.parla.engine.Course
import de.lorlevan.parla.engine.ProgressLogic
import de.lorlevan.parla.engine.Skill
import java.time.LocalDate

/** Section title of a level; the skills without a level come under a plain title. */
fun levelName(level: String): String = if (level.isEmpty()) "Einheiten" else "Niveau $level"

/** The Learn tab: the chosen course's units by level, with the unit sheet and the lock note. */
@Composable
fun LearnTab(state: AppState, vm: AppViewModel) {
    val course = state.course
    // Without a course, only the prompt and a button to the course picker are shown, and the
    // function returns before any of the state below is created.
    if (course == null) {
        Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.Center, Alignment.CenterHorizontally) {
            Text("Du hast noch keinen Kurs gewählt.", style = IosType.Body)
            Box(Modifier.padding(top = 16.dp)) { IosButton("Kurs wählen", { vm.screen = Screen.CoursePicker }) }
        }
        return
    }
    val progress = state.progress
    // These hold the skill whose sheet or lock note is open, with null meaning closed. They are
    // handed to each level's content and read by the dialogs at the end.
    val openState = remember { mutableStateOf<Skill?>(null) }
    val lockedInfoState = remember { mutableStateOf<Skill?>(null) }
    // `nextLesson` gives a skill and lesson pair, or null. Null leaves out the "Weiter lernen"
    // button below.
    val next = vm.nextLesson(course)
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${course.flag} ${course.name}", style = IosType.Title2,
                    modifier = Modifier.weight(1f).clickable { vm.screen = Screen.CoursePicker })
                Text("🔥 ${ProgressLogic.streak(progress.xp)}", style = IosType.Headline)
                // XP is keyed by the ISO date string of today, and a missing day counts as 0. For
                // example, 30 XP earned today with a goal of 50 shows "30/50 XP".
                Text("  ${progress.xp[LocalDate.now().toString()] ?: 0}/${state.settings.goal} XP",
                    style = IosType.Headline, color = Ios.Orange)
            }
        }
        item {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                next?.let { (skill, lesson) -> IosButton("Weiter lernen", { vm.startLesson(skill, lesson) }) }
                // "Üben" appears only when there are weak skills. It starts practice with null,
                // meaning no single unit, unlike the sheet's per-unit button.
                if (vm.weakSkills(course).isNotEmpty()) {
                    IosButton("Üben", { vm.startPractice(null) }, style = ButtonStyle.Tinted)
                }
            }
        }
        // Skills without a level are grouped under the empty key, which `levelName` shows as
        // "Einheiten". `groupBy` keeps the order in which levels first appear and keeps the
        // skills' course order within each level. Each level becomes one lazy item, and the
        // returned content is invoked with that item's scope.
        course.skills.groupBy { it.level ?: "" }.forEach { (level, skills) ->
            item { LearnTabLevelContent(level, skills, state, course, progress, openState, lockedInfoState)(this) }
        }
    }
    // The sheet's close callback clears `openState`, which removes the dialog on the next
    // composition.
    openState.value?.let { UnitSheet(it, state, vm, course) { openState.value = null } }
    // Both dismissing the dialog and pressing OK clear the skill, so the note closes either way.
    lockedInfoState.value?.let {
        AlertDialog(
            onDismissRequest = { lockedInfoState.value = null },
            confirmButton = { TextButton({ lockedInfoState.value = null }) { Text("OK") } },
            title = { Text("${it.icon} ${it.title}") },
            text = { Text("Schließe zuerst die Einheiten davor ab.") },
        )
    }
}

/** One unit: icon on its colour, title, lesson count or strength, and a lock while closed. */
@Composable
fun UnitRow(state: AppState, course: Course, skill: Skill, onClick: () -> Unit) {
    val progress = state.progress
    // `lessons` is the number of lessons already finished in this unit.
    val lessons = progress.skill(course.id, skill.id).lessons
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(38.dp).background(Color(skill.color), CircleShape), contentAlignment = Alignment.Center) {
            Text(skill.icon, fontSize = 20.sp)
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(skill.title, style = IosType.Headline)
            // A finished unit shows strength as five dots, so strength 3 gives "●●●○○". An
            // unfinished one names the next lesson, so 2 of 6 done gives "Lektion 3 von 6".
            val detail = if (ProgressLogic.isDone(progress, course, skill)) {
                val strength = ProgressLogic.strength(progress, course, skill)
                "Stärke " + "●".repeat(strength) + "○".repeat(5 - strength)
            } else "Lektion ${lessons + 1} von ${skill.lessonCount}"
            Text(detail, style = IosType.Footnote, color = Ios.SecondaryLabel)
        }
        // The lock is only a marker; the row stays clickable, and the caller's `onClick` decides
        // what a click does.
        if (!ProgressLogic.rowOpen(progress, course, skill.row)) Text("🔒", fontSize = 18.sp)
    }
}

@Composable
private fun UnitSheet(skill: Skill, state: AppState, vm: AppViewModel, course: Course, onClose: () -> Unit) {
    val done = ProgressLogic.isDone(state.progress, course, skill)
    val lessons = state.progress.skill(course.id, skill.id).lessons
    // The lesson index is zero-based. A finished unit replays its last lesson (6 lessons gives
    // index 5, "Lektion 6 wiederholen"). Otherwise the unit starts at the first unfinished lesson
    // (2 done gives index 2, "Lektion 3 starten").
    val lesson = if (done) skill.lessonCount - 1 else lessons
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClose) { Text("Schließen") } },
        title = { Text("${skill.icon} ${skill.title}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Section("") { UnitSheetInfoContent(skill, vm, course, state.progress.skill(course.id, skill.id))(this) }
                // `onClose` runs before the lesson starts, so the sheet state is cleared before
                // the screen changes.
                IosButton(if (done) "Lektion ${lesson + 1} wiederholen" else "Lektion ${lesson + 1} starten",
                    { onClose(); vm.startLesson(skill, lesson) })
                // Practising a single unit is offered only once it is finished.
                if (done) IosButton("Üben", { onClose(); vm.startPractice(skill) }, style = ButtonStyle.Tinted)
            }
        },
    )
}
