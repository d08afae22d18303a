package de.lorlevan.parla.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.lorlevan.parla.data.AppState

/** Sound switch of the settings tab; changes are stored through the repository's settings. */
class SettingsSoundSwitch(
    private val state: AppState,
    private val vm: AppViewModel,
) {
    @Composable
    operator fun invoke() {
        // The switch shows state.settings.sound, and copy keeps the other settings, so it flips
        // only once state changes.
        IosSwitch(
            checked = state.settings.sound,
            onCheckedChange = remember(vm) {
                { checked: Boolean -> vm.repo.updateSettings { it.copy(sound = checked) } }
            },
        )
    }
}
