/*
 * Builds the repository, view model and key dispatcher once, before the Compose application
 * starts, so they outlive recomposition. It then opens one window whose preview key handler passes
 * every key event to the dispatcher before any child sees it. Closing the window closes the view
 * model before the application exits.
 */
package de.lorlevan.parla.desktop

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import de.lorlevan.parla.ui.AppViewModel
import de.lorlevan.parla.ui.KeyDispatcher

fun main() {
    val repo = DesktopPlatform.createRepository()
    val vm = AppViewModel(repo, Audio())
    val keys = KeyDispatcher()
    application {
        Window(
            onCloseRequest = { vm.close(); exitApplication() },
            state = rememberWindowState(width = 480.dp, height = 820.dp),
            title = "Parla",
            onPreviewKeyEvent = { keys.dispatch(it) },
        ) {
            MainWindowContent(repo, vm, keys)
        }
    }
}
