package de.lorlevan.parla.ui

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/** Dispatches hotkey key events to registered handlers (reversed, last-wins). */
class KeyDispatcher {
    /**
     * Later registrations receive events first.
     */
    private val handlers = mutableListOf<(KeyEvent) -> Boolean>()

    fun register(handler: (KeyEvent) -> Boolean) { handlers.add(handler) }
    /**
     * Removal matches by equality, so pass the same lambda instance given to register. Only the
     * first match is removed.
     */
    fun unregister(handler: (KeyEvent) -> Boolean) { handlers.remove(handler) }

    /** Returns true if a handler consumed the event. Only processes key-down events. */
    fun dispatch(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        // Iterate over a snapshot so handlers may register/unregister while dispatching
        return handlers.asReversed().toList().any { it(event) }
    }
}
