/*
 * Picks what fills the window. While signed out, that is the sign-in form; otherwise it is
 * whatever `vm.screen` names, with the home screen made of the current tab above a navigation bar.
 * The sign-in form keeps its fields in local state and submits them through `vm.authenticate`. The
 * course picker lists `state.courses` and selects through `vm.selectCourse`. A pending
 * `state.message` is drawn over every screen.
 */
package de.lorlevan.parla.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.lorlevan.parla.data.AppState
import de.lorlevan.parla.ui.AppViewModel
import de.lorlevan.parla.ui.FailedScreen
import de.lorlevan.parla.ui.Ios
import de.lorlevan.parla.ui.IosButton
import de.lorlevan.parla.ui.IosType
import de.lorlevan.parla.ui.LearnTab
import de.lorlevan.parla.ui.LessonScreen
import de.lorlevan.parla.ui.ListRow
import de.lorlevan.parla.ui.ParlaTheme
import de.lorlevan.parla.ui.ResultScreen
import de.lorlevan.parla.ui.RowDivider
import de.lorlevan.parla.ui.Screen
import de.lorlevan.parla.ui.Section
import de.lorlevan.parla.ui.SettingsTab
import de.lorlevan.parla.ui.StatsTab
import de.lorlevan.parla.ui.Tab
import de.lorlevan.parla.ui.TabItem

/** The whole display: sign-in while signed out, else the screen the view model shows. */
@Composable
fun MainContent(state: AppState, vm: AppViewModel) {
    ParlaTheme(state.largeText) {
        Box(Modifier.fillMaxSize().background(Ios.GroupedBackground)) {
            // The sign-in check comes first, so `vm.screen` is ignored entirely while signed out.
            if (!state.loggedIn) SignInScreen(state, vm)
            else when (val screen = vm.screen) {
                Screen.Home -> HomeScreen(state, vm)
                Screen.CoursePicker -> CoursePicker(state, vm)
                is Screen.Lesson -> LessonScreen(screen.session, state, vm)
                is Screen.Result -> ResultScreen(screen, vm)
                is Screen.Failed -> FailedScreen(screen, vm)
            }
            // The message is drawn after the screen in the same Box, so it lies on top of it at
            // the top centre. Nothing here removes it; `observeRepositoryChanges` calls
            // `repo.consumeMessage` four seconds after a new message appears.
            state.message?.let {
                // The padding before the background is the outer margin, and the padding after it
                // spaces the text inside the rounded pill.
                Text(it, color = Color.White, style = IosType.Subhead,
                    modifier = Modifier.align(Alignment.TopCenter).padding(12.dp)
                        .background(Ios.SecondaryLabel, RoundedCornerShape(10.dp)).padding(12.dp))
            }
        }
    }
}

/**
 * `getValue` throws for a missing key, so every `Tab` entry needs an item here.
 */
private val tabItems = mapOf(
    Tab.LEARN to TabItem("Lernen", Icons.Filled.Home),
    Tab.STATS to TabItem("Statistik", Icons.Filled.Star),
    Tab.SETTINGS to TabItem("Einstellungen", Icons.Filled.Settings),
)

@Composable
private fun HomeScreen(state: AppState, vm: AppViewModel) {
    Column(Modifier.fillMaxSize()) {
        // `weight(1f)` gives the tab content all the height the navigation bar leaves, which keeps
        // the bar at the bottom.
        Box(Modifier.weight(1f)) {
            when (vm.tab) {
                Tab.LEARN -> LearnTab(state, vm)
                Tab.STATS -> StatsTab(state)
                Tab.SETTINGS -> SettingsTab(state, vm)
            }
        }
        NavigationBar(containerColor = Ios.Card) {
            // The bar follows the declaration order of `Tab`.
            Tab.entries.forEach { tab ->
                val item = tabItems.getValue(tab)
                NavigationBarItem(
                    selected = vm.tab == tab,
                    onClick = { vm.tab = tab },
                    icon = { Icon(item.icon, contentDescription = null) },
                    label = { Text(item.label) },
                )
            }
        }
    }
}

@Composable
private fun SignInScreen(state: AppState, vm: AppViewModel) {
    // `remember` without keys reads `state.serverUrl` and `state.username` only on first
    // composition, so later state changes never overwrite what the user typed. A null username
    // starts as an empty field, and the password always starts empty.
    var server by remember { mutableStateOf(state.serverUrl) }
    var username by remember { mutableStateOf(state.username ?: "") }
    var password by remember { mutableStateOf("") }
    var register by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Parla", style = IosType.LargeTitle)
        Text("Melde dich an, um weiterzulernen.", style = IosType.Callout, color = Ios.SecondaryLabel)
        Column(Modifier.widthIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                // Index 0 is sign-in and index 1 is register. A segment is selected when
                // `register` equals `i == 1`; for example, with `register` false, segment 0 is
                // selected because false == false.
                listOf("Anmelden", "Registrieren").forEachIndexed { i, label ->
                    SegmentedButton(
                        selected = register == (i == 1),
                        onClick = { register = i == 1 },
                        shape = SegmentedButtonDefaults.itemShape(i, 2),
                    ) { Text(label) }
                }
            }
            OutlinedTextField(server, { server = it }, Modifier.fillMaxWidth(),
                label = { Text("Serveradresse") }, singleLine = true)
            OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(),
                label = { Text("Benutzername") }, singleLine = true)
            OutlinedTextField(password, { password = it }, Modifier.fillMaxWidth(),
                label = { Text("Passwort") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            // The same `register` flag picks the label and is passed to `authenticate`. The button
            // stays disabled while `vm.busy` is true.
            IosButton(if (register) "Registrieren" else "Anmelden", { vm.authenticate(server, username, password, register) }, enabled = !vm.busy)
            // Any error from the view model appears under the button until `vm.error` changes.
            vm.error?.let { Text(it, color = Ios.Red, style = IosType.Footnote) }
        }
    }
}

@Composable
private fun CoursePicker(state: AppState, vm: AppViewModel) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ vm.screen = Screen.Home }) { Text("‹ Zurück") }
            Text("Kurs wählen", style = IosType.Headline)
        }
        Section("Kurse") {
            // With no courses, a hint and a sync row are shown instead, and the loop below draws
            // nothing.
            if (state.courses.isEmpty()) {
                ListRow("Noch keine Kurse geladen.")
                RowDivider()
                ListRow("Jetzt synchronisieren", color = Ios.Blue, onClick = { vm.sync() })
            }
            // A divider goes before every row but the first, so three courses get two dividers.
            state.courses.forEachIndexed { i, course ->
                if (i > 0) RowDivider()
                ListRow(
                    "${course.flag} ${course.name}",
                    boldValue = if (course.id == state.course?.id) "✓" else null,
                    onClick = { vm.selectCourse(course.id) },
                )
            }
        }
    }
}
