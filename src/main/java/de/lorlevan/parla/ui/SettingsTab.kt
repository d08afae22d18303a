/*
 * Renders two tab screens from an AppState snapshot: a statistics column built from the per-day XP
 * map and the course's skills, and a settings column whose rows either show values or start view
 * model actions. The settings screen keeps two pieces of local Compose state, the key of the open
 * dialog and an info text. The matching dialog is drawn after the scrolling column, so it lies
 * over it. Password changes and account deletion go through PasswordDialog, which only collects
 * input; the view model call decides through its callback whether the dialog closes or shows an
 * error.
 */
package de.lorlevan.parla.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.lorlevan.parla.data.AppState
import de.lorlevan.parla.desktop.BuildInfo
import de.lorlevan.parla.engine.ProgressLogic
import java.time.LocalDate

@Composable
fun StatsTab(state: AppState) {
    // xp maps a day key to the XP earned that day. Today's row looks the key up with
    // LocalDate.now().toString(), so keys must use the yyyy-MM-dd form, and a day without an entry
    // shows 0 against the goal.
    val xp = state.progress.xp
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
        Text("Statistik", style = IosType.LargeTitle, modifier = Modifier.padding(16.dp))
        Section("Fortschritt") {
            ListRow("Serie", boldValue = "${ProgressLogic.streak(xp)} Tage")
            RowDivider()
            ListRow("XP heute", boldValue = "${xp[LocalDate.now().toString()] ?: 0} / ${state.settings.goal}")
            RowDivider()
            ListRow("XP insgesamt", boldValue = "${xp.values.sum()}")
        }
        // This section appears only when a course is chosen. It counts the skills for which
        // ProgressLogic.isDone holds, giving for example "2 von 5".
        state.course?.let { c ->
            Section("${c.flag} ${c.name}") {
                ListRow("Einheiten abgeschlossen",
                    boldValue = "${c.skills.count { ProgressLogic.isDone(state.progress, c, it) }} von ${c.skills.size}")
            }
        }
    }
}

@Composable
fun SettingsTab(state: AppState, vm: AppViewModel) {
    // Which dialog is open: "password", "delete" or "reset".
    var dialog by remember { mutableStateOf<String?>(null) }
    // info holds a confirmation text. While it is non-null, an OK-only dialog shows it, and both
    // dismissing and OK set it back to null.
    var info by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
        Text("Einstellungen", style = IosType.LargeTitle, modifier = Modifier.padding(16.dp))
        Section("Konto") {
            ListRow("Benutzername", boldValue = state.username)
            RowDivider()
            ListRow("Server", boldValue = state.serverUrl)
            RowDivider()
            ListRow("Passwort ändern", color = Ios.Blue, onClick = { dialog = "password" })
            RowDivider()
            // clean is false when logging out could not keep everything in sync. Only then is the
            // user told that unsynced progress was lost; the sign-out itself happens in either
            // case.
            ListRow("Abmelden", color = Ios.Blue, onClick = {
                vm.logout { clean ->
                    if (!clean) vm.repo.showMessage("Abgemeldet – noch nicht synchronisierter Fortschritt ging verloren.")
                }
            })
            RowDivider()
            ListRow("Konto löschen", color = Ios.Red, onClick = { dialog = "delete" })
        }
        Section("Synchronisation") {
            // Offline is checked first, so with the server unreachable and 3 events queued the row
            // reads "Offline", not "3 ausstehend".
            val status = when {
                state.offline -> "Offline"
                state.pendingCount > 0 -> "${state.pendingCount} ausstehend"
                else -> "Aktuell"
            }
            ListRow("Jetzt synchronisieren", boldValue = status, onClick = { vm.sync() }) { SettingsSyncSpinner(state)() }
        }
        Section("Lernen") {
            ListRow("Töne") { SettingsSoundSwitch(state, vm)() }
            RowDivider()
            ListRow("Hörübungen") { SettingsListenSwitch(state, vm)() }
            RowDivider()
            ListRow("Große Schrift") { SettingsLargeTextSwitch(state, vm)() }
        }
        // The missing-voice hint needs both a chosen course and an unavailable voice, so without a
        // course no hint shows even when no voice is installed.
        if (state.course != null && !vm.audio.available) {
            Text("Für die Sprache des Kurses ist keine Stimme installiert. Linux: Paket espeak-ng oder " +
                "speech-dispatcher installieren; Windows: das Sprachpaket der Sprache hinzufügen.",
                style = IosType.Footnote, color = Ios.SecondaryLabel, modifier = Modifier.padding(horizontal = 32.dp))
        }
        Section("Kurs") {
            ListRow("Aktueller Kurs", boldValue = state.course?.let { "${it.flag} ${it.name}" } ?: "–")
            RowDivider()
            ListRow("Kurs wechseln", color = Ios.Blue, onClick = { vm.screen = Screen.CoursePicker })
            // The reset row exists only with a course, because the confirm button resets by that
            // course's id.
            if (state.course != null) {
                RowDivider()
                ListRow("Fortschritt zurücksetzen", color = Ios.Red, onClick = { dialog = "reset" })
            }
        }
        Text("Version ${BuildInfo.version}", style = IosType.Footnote, color = Ios.SecondaryLabel,
            modifier = Modifier.padding(32.dp, 8.dp))
    }
    // The dialogs sit outside the Column, so they do not scroll with it; a null or unknown key
    // shows none. In the password dialog, done(err) hands any error to the dialog, which then
    // stays open; only a null error closes it and sets the info text. The delete dialog shows one
    // field, so its second value is ignored.
    when (dialog) {
        "password" -> PasswordDialog("Passwort ändern", "Ändern", true, { dialog = null }) { old, new, done ->
            vm.changePassword(old, new) { err -> done(err); if (err == null) { dialog = null; info = "Dein Passwort wurde geändert." } }
        }
        "delete" -> PasswordDialog("Konto löschen", "Löschen", false, { dialog = null }) { password, _, done ->
            vm.deleteAccount(password) { err -> done(err); if (err == null) dialog = null }
        }
        "reset" -> AlertDialog(
            onDismissRequest = { dialog = null },
            title = { Text("Fortschritt zurücksetzen?") },
            text = { Text("Dein ganzer Fortschritt in diesem Kurs wird gelöscht.") },
            confirmButton = {
                TextButton({ state.course?.let { vm.repo.resetCourse(it.id) }; dialog = null }) { Text("Zurücksetzen") }
            },
            dismissButton = { TextButton({ dialog = null }) { Text("Abbrechen") } },
        )
    }
    // Set only after a successful password change. The dialog shows the message until OK or
    // dismissal clears it.
    info?.let {
        AlertDialog(onDismissRequest = { info = null }, text = { Text(it) },
            confirmButton = { TextButton({ info = null }) { Text("OK") } })
    }
}

/** Asks for the password (and a new one when [withNew]) and shows the error that [submit] reports. */
@Composable
private fun PasswordDialog(
    title: String, action: String, withNew: Boolean, onClose: () -> Unit,
    submit: (String, String, (String?) -> Unit) -> Unit,
) {
    // This state lives only while the dialog is composed. Closing it by setting dialog to null
    // drops the fields, so reopening always starts empty.
    var password by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // error changes only through the callback passed to submit, so a later attempt that reports
    // null clears the old message.
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Without withNew there is one field labelled "Passwort", and newPassword stays
                // empty when it is passed to submit.
                OutlinedTextField(password, { password = it }, label = { Text(if (withNew) "Altes Passwort" else "Passwort") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation())
                if (withNew) OutlinedTextField(newPassword, { newPassword = it }, label = { Text("Neues Passwort") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation())
                error?.let { Text(it, color = Ios.Red, style = IosType.Footnote) }
            }
        },
        confirmButton = { TextButton({ submit(password, newPassword) { error = it } }) { Text(action) } },
        dismissButton = { TextButton(onClose) { Text("Abbrechen") } },
    )
}
