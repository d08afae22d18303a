package de.lorlevan.parla.desktop

import androidx.compose.ui.window.FrameWindowScope
import de.lorlevan.parla.data.Repository
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** The smallest window the layouts are made for. */
suspend fun FrameWindowScope.observeWindow() {
    window.minimumSize = Dimension(400, 560)
}

/** Syncs at start and each time the window regains focus, until cancelled. */
suspend fun FrameWindowScope.observeRepository(repo: Repository) {
    val listener = object : WindowAdapter() {
        override fun windowGainedFocus(e: WindowEvent?) = repo.syncInBackground()
    }
    repo.syncInBackground()
    window.addWindowFocusListener(listener)
    try {
        awaitCancellation()
    } finally {
        window.removeWindowFocusListener(listener)
    }
}

/** Clears a shown message a few seconds after it appears. */
suspend fun observeRepositoryChanges(repo: Repository) {
    repo.state.map { it.message }.distinctUntilChanged().collectLatest { message ->
        if (message != null) {
            delay(4_000)
            repo.consumeMessage()
        }
    }
}
