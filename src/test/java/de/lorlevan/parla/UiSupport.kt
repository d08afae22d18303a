/*
 * Compose test helpers. showMain shows MainContent with the view model's state collected and a
 * KeyDispatcher provided, and returns the view model so tests can read its screen and session. The
 * finders wait up to ten seconds for text and locate nodes either as buttons by role or as
 * anything clickable.
 */
package de.lorlevan.parla

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import de.lorlevan.parla.desktop.Audio
import de.lorlevan.parla.desktop.MainContent
import de.lorlevan.parla.ui.AppViewModel
import de.lorlevan.parla.ui.KeyDispatcher
import de.lorlevan.parla.ui.LocalKeys

/** Shows MainContent for [client] as MainWindowContent does, and returns its view model. */
fun ComposeContentTestRule.showMain(client: Client): AppViewModel {
    val vm = AppViewModel(client.repo, Audio())
    setContent {
        // collectAsState recomposes MainContent on every new state value from the view model.
        val state by vm.state.collectAsState()
        CompositionLocalProvider(LocalKeys provides KeyDispatcher()) { MainContent(state, vm) }
    }
    return vm
}

fun ComposeContentTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun ComposeContentTestRule.button(text: String) =
    onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))

fun ComposeContentTestRule.tap(text: String) = onNode(hasText(text) and hasClickAction())
