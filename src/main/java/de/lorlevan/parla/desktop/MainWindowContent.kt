package de.lorlevan.parla.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.window.FrameWindowScope
import de.lorlevan.parla.data.Repository
import de.lorlevan.parla.ui.AppViewModel
import de.lorlevan.parla.ui.KeyDispatcher
import de.lorlevan.parla.ui.LocalKeys

/**
 * The window content: window and repository observers, the collected
 * view-model state, and the main display with the key dispatcher provided.
 */
@Composable
internal fun FrameWindowScope.MainWindowContent(repo: Repository, vm: AppViewModel, keys: KeyDispatcher) {
    LaunchedEffect(Unit) { observeWindow() }

    // Restarted whenever the underlying AWT window changes.
    LaunchedEffect(window) { observeRepository(repo) }

    // Keyed on Unit, so unlike the effect above it starts once and is not restarted when window or
    // repo changes.
    LaunchedEffect(Unit) { observeRepositoryChanges(repo) }

    // Each new state value recomposes MainContent.
    val state by vm.state.collectAsState()

    // Descendants read the dispatcher through LocalKeys.
    CompositionLocalProvider(LocalKeys provides keys) {
        MainContent(state, vm)
    }
}
