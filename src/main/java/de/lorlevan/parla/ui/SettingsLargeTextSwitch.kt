/*
 * Shows a switch that reads its checked value from state.largeText and passes toggles to
 * vm.repo.setLargeText, so its displayed position follows AppState rather than the tap itself.
 */
package de.lorlevan.parla.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.lorlevan.parla.data.AppState

/** Large text switch of the settings tab. */
class SettingsLargeTextSwitch(
    private val state: AppState,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke() {
        IosSwitch(
            checked = state.largeText,
            onCheckedChange = remember(vm) {
                { checked: Boolean -> vm.repo.setLargeText(checked) }
            },
        )
    }
}
