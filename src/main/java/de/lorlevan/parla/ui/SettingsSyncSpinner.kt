package de.lorlevan.parla.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.lorlevan.parla.data.AppState

/**
 * Small round loader shown while a sync runs ([AppState.syncing]): 18dp in the secondary
 * label color with a 2dp stroke.
 */
class SettingsSyncSpinner(private val state: AppState) {
    @Composable
    operator fun invoke() {
        // When no sync runs, nothing is emitted, so the spinner takes no space in its row.
        if (state.syncing) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Ios.SecondaryLabel,
                strokeWidth = 2.dp,
            )
        }
    }
}
