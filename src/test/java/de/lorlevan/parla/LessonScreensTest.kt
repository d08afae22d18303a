/*
 * Plays lessons through the real UI. answer reads the current exercise from the view model's
 * session and enters its solution the way that exercise's view takes it, then waits for "Richtig!"
 * and presses "Weiter". runToEnd repeats this until the screen is no longer a lesson and returns
 * the exercise classes met. The tests cover a correct lesson with upload, running out of hearts by
 * skipping and then retrying, and a practice run started directly on the view model.
 */
package de.lorlevan.parla

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.lorlevan.parla.engine.Exercise
import de.lorlevan.parla.engine.Text
import de.lorlevan.parla.ui.AppViewModel
import de.lorlevan.parla.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class LessonScreensTest {
    @get:Rule val rule = createComposeRule()

    /** Answers the current exercise with its solution through its own view. */
    private fun ComposeContentTestRule.answer(vm: AppViewModel): Exercise {
        val s = (vm.screen as Screen.Lesson).session
        // Word and Choice are answered by their solution's button, Type and Listen by typing into
        // the text field, Bank by clicking chips in token order, and Match by clicking both sides
        // of each pair.
        when (val ex = s.current) {
            is Exercise.Word, is Exercise.Choice -> button(ex.solution).performClick()
            is Exercise.Type, is Exercise.Listen -> {
                onNode(hasSetTextAction()).performTextInput(ex.solution)
                button("Überprüfen").performClick()
            }
            is Exercise.Bank -> {
                Text.tokens(ex.solution).forEach {
                    // The first chip tagged "chip" whose text matches the token, ignoring case, is
                    // clicked.
                    onAllNodes(hasTestTag("chip") and hasText(it, ignoreCase = true))[0].performClick()
                }
                button("Überprüfen").performClick()
            }
            is Exercise.Match -> ex.pairs.forEach { (a, b) -> button(a).performClick(); button(b).performClick() }
        }
        // Read before "Weiter" is pressed, so the returned exercise is the one just answered, not
        // the next one.
        val ex = s.current
        waitForText("Richtig!")
        button("Weiter").performClick()
        return ex
    }

    private fun ComposeContentTestRule.runToEnd(vm: AppViewModel): Set<Class<*>> {
        val kinds = HashSet<Class<*>>()
        // waitForIdle lets the next exercise or the result screen compose before the loop checks
        // vm.screen again.
        while (vm.screen is Screen.Lesson) { kinds += answer(vm).javaClass; waitForIdle() }
        return kinds
    }

    @Test
    fun lessonAnsweredRightReachesResultAndIsRecorded() {
        val c = signedIn()
        val vm = rule.showMain(c)
        rule.waitForText("Weiter lernen")
        rule.button("Weiter lernen").performClick()
        val kinds = rule.runToEnd(vm)
        assertTrue(Exercise.Match::class.java in kinds && Exercise.Word::class.java in kinds)
        rule.waitForText("Lektion abgeschlossen!")
        rule.onAllNodesWithText("Genauigkeit: 100 %")[0].assertExists()
        assertEquals(1, c.repo.state.value.progress.skill("it", "basics").lessons)
        // The upload runs in the background, so the test polls until nothing is pending and the
        // server's stored progress holds XP.
        waitFor("upload") { c.repo.state.value.pendingCount == 0 && c.store.serverProgress().xp.isNotEmpty() }
        rule.button("Weiter").performClick()
        rule.waitForText("Lektion 2 von 2")
    }

    @Test
    fun noHeartsLeftFailsAndRetryRestartsTheLesson() {
        val vm = rule.showMain(signedIn())
        rule.waitForText("Weiter lernen")
        rule.button("Weiter lernen").performClick()
        // Four skips are expected to use up the hearts. After the retry, the session must be back
        // at lesson 0 of basics with 3 hearts.
        repeat(4) {
            rule.button("Überspringen").performClick()
            rule.waitForText("Übersprungen")
            rule.button("Weiter").performClick()
        }
        rule.waitForText("Keine Herzen mehr")
        rule.button("Nochmal versuchen").performClick()
        rule.waitUntil { vm.screen is Screen.Lesson }
        val s = (vm.screen as Screen.Lesson).session
        assertEquals(Triple("basics", 0, 3), Triple(s.skillId, s.lessonIndex, s.hearts))
    }

    @Test
    fun practiceRunToItsEnd() {
        val c = signedIn()
        val vm = rule.showMain(c)
        rule.waitForText("Weiter lernen")
        // runOnIdle calls startPractice on the UI thread once the UI is idle, instead of going
        // through a button.
        rule.runOnIdle { vm.startPractice(c.repo.state.value.course!!.skill("food")) }
        rule.runToEnd(vm)
        rule.waitForText("Training abgeschlossen!")
    }
}
