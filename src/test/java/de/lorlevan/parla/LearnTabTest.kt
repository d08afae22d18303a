/*
 * Drives the learn tab for an account with two basics lessons recorded. It checks the level
 * headers, the lesson counters and the strength row, then checks that a locked unit only shows a
 * note and that an open unit's sheet starts its first lesson in the view model.
 */
package de.lorlevan.parla

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.lorlevan.parla.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test

class LearnTabTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun unitsByLevelOpenTheSheetOrTheLockNote() {
        val c = signedIn()
        // With lessons 0 and 1 of basics recorded, the screen is expected to show three "Lektion 1
        // von 2" counters and a full five-dot strength row.
        c.repo.completeLesson("it", "basics", 0, 3, 6, 6)
        c.repo.completeLesson("it", "basics", 1, 3, 6, 6)
        val vm = rule.showMain(c)
        rule.waitForText("NIVEAU A1")
        rule.onNodeWithText("NIVEAU A2").assertExists()
        rule.onAllNodesWithText("Lektion 1 von 2").assertCountEquals(3)
        rule.onNodeWithText("Stärke ●●●●●").assertExists()

        rule.tap("Reisen").performClick()
        rule.waitForText("Schließe zuerst die Einheiten davor ab.")
        rule.button("OK").performClick()

        rule.tap("Essen").performClick()
        rule.waitForText("Schwierigkeit")
        rule.button("Lektion 1 starten").performClick()
        rule.waitUntil { vm.screen is Screen.Lesson }
        val session = (vm.screen as Screen.Lesson).session
        // Starting from the "Essen" sheet must open lesson index 0 of skill food.
        assertEquals("food" to 0, session.skillId to session.lessonIndex)
    }
}
