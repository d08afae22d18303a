package de.lorlevan.parla.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.lorlevan.parla.data.AppState
import de.lorlevan.parla.engine.Exercise

/** One lesson or practice: the current exercise in its own view, then its feedback. */
@Composable
fun LessonScreen(s: LessonSession, state: AppState, vm: AppViewModel) {
    // Draws one step of a `LessonSession`. A top bar holds quit, progress and hearts, the middle
    // shows the current exercise in the view for its type, and a bottom panel shows either skip
    // and check buttons or the feedback with "Weiter". Answers go to `vm.check`, the result
    // appears as `s.feedback`, and `vm.next` moves on. Enter is handled through the window's key
    // dispatcher and either checks or advances, depending on whether feedback is showing. Typed
    // text and chosen chips are local state that starts fresh with each exercise.
    val ex = s.current
    // Keyed on the session, position and exercise, so an answer never carries over to the next
    // exercise.
    var text by remember(s, s.position, ex) { mutableStateOf(TextFieldValue("")) }
    // Holds indices into `ex.chips` rather than words, so two chips with the same word stay
    // distinct.
    var chosen by remember(s, s.position, ex) { mutableStateOf(listOf<Int>()) }
    // Builds the answer from local state. Typed and listening exercises send the text. A word bank
    // joins the chosen chips with spaces in tap order: chips ["ich", "bin", "müde"] with chosen
    // [0, 2] send "ich müde". Other types submit from their own buttons, so nothing happens here
    // for them.
    val check = {
        when (ex) {
            is Exercise.Type, is Exercise.Listen -> vm.check(s, text.text, null)
            is Exercise.Bank -> vm.check(s, chosen.joinToString(" ") { ex.chips[it] }, null)
            else -> {}
        }
    }
    // `rememberUpdatedState` lets the handler, registered only once, always call the latest lambda
    // with the current feedback, text and chips. Without it, Enter would use the values from the
    // first composition.
    val onEnter by rememberUpdatedState { if (s.feedback != null) vm.next(s) else check() }
    val keys = LocalKeys.current
    // The handler is registered once per dispatcher and removed when this screen leaves the
    // composition. It returns true only for Enter, so only Enter is consumed and other keys pass
    // on.
    DisposableEffect(keys) {
        val handler: (KeyEvent) -> Boolean = { if (it.key == Key.Enter) { onEnter(); true } else false }
        keys.register(handler)
        onDispose { keys.unregister(handler) }
    }
    // Replaces the selection with the character and puts the caret right after it. For example,
    // "ab" with "b" selected (1..2) plus "x" gives "ax" with the caret at 2. `min` and `max` also
    // cover a selection made backwards.
    val insert = { c: String ->
        val sel = text.selection
        text = TextFieldValue(text.text.replaceRange(sel.min, sel.max, c), TextRange(sel.min + c.length))
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ vm.quitLesson() }) { Text("✕", fontSize = 20.sp) }
            // The fraction counts only exercises before the current one, so exercise 3 of 10
            // (position 2) shows 0.2 while the label reads "3/10".
            LinearProgressIndicator({ s.position.toFloat() / s.exercises.size }, Modifier.weight(1f), color = Ios.Green)
            Text("  ${s.position + 1}/${s.exercises.size}  ❤ ${s.hearts}", style = IosType.Headline, color = Ios.Red)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            when (ex) {
                is Exercise.Word -> {
                    Text("Welches Wort bedeutet „${ex.word.second}“?", style = IosType.Prompt)
                    // Options submit directly as the third argument of `check`, which is why these
                    // exercise types have no check button.
                    ex.options.forEach { Option(it) { vm.check(s, null, it) } }
                }
                is Exercise.Choice -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Speaker { vm.audio.speakButton(ex.sentence.target[0]) }
                        // The first target sentence is both spoken and shown.
                        Prompt(ex.sentence.target[0], german = false, s)
                    }
                    ex.options.forEach { Option(it) { vm.check(s, null, it) } }
                }
                is Exercise.Type -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The speaker appears only when the prompt is in the target language. For
                        // the same reason `Prompt` receives `german` as the inverse of `toGerman`.
                        if (ex.toGerman) Speaker { vm.audio.speakButton(ex.prompt) }
                        Prompt(ex.prompt, german = !ex.toGerman, s)
                    }
                    AnswerField(text, { text = it }, s.course.chars, insert)
                }
                is Exercise.Bank -> {
                    Prompt(ex.prompt, german = !ex.toGerman, s)
                    // `vm.tap()` runs before every chip move. Removing by value is exact because
                    // the chosen indices are unique.
                    ChipRow(chosen.map { ex.chips[it] }, Ios.BlueTint, Ios.Fill) { i -> vm.tap(); chosen = chosen - chosen[i] }
                    // Free chips keep their original order. For example, with 4 chips and chosen
                    // [2], free is [0, 1, 3], and tapping the second free chip appends 1, making
                    // chosen [2, 1].
                    val free = ex.chips.indices.filter { it !in chosen }
                    // Only the free chips carry the "chip" test tag; chosen ones get an empty tag.
                    ChipRow(free.map { ex.chips[it] }, Ios.Card, Color.Transparent, "chip") { i -> vm.tap(); chosen = chosen + free[i] }
                }
                is Exercise.Listen -> {
                    // Speaks once when the listening exercise appears, and again only if the
                    // exercise changes; the button below repeats it on demand.
                    LaunchedEffect(ex) { vm.audio.speakButton(ex.sentence.target[0]) }
                    Text("Schreib, was du hörst.", style = IosType.Prompt)
                    OutlinedButton({ vm.audio.speakButton(ex.sentence.target[0]) }) { Text("🔊", fontSize = 40.sp) }
                    AnswerField(text, { text = it }, s.course.chars, insert)
                    TextButton({ vm.skipListening(s) }) { Text("Ich kann gerade nicht zuhören") }
                }
                is Exercise.Match -> MatchView(ex, s, state, vm)
            }
        }
        val fb = s.feedback
        // The panel background is the card colour with no feedback, a green tint for a correct
        // answer and a red tint otherwise.
        Column(Modifier.fillMaxWidth()
            .background(if (fb == null) Ios.Card else if (fb.correct) Ios.GreenTint else Ios.RedTint)
            .padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (fb != null) {
                // "Skipped" takes precedence over the other titles, while the colour still follows
                // `correct`.
                val title = if (fb.skipped) "Übersprungen" else if (fb.correct) "Richtig!" else "Leider falsch"
                Text(title, style = IosType.Title3, color = if (fb.correct) Ios.GreenDark else Ios.RedDark)
                fb.note?.let { Text(it, style = IosType.Callout) }
                // The solution is shown for wrong answers, and also for correct ones that carry a
                // note, but never when it is empty.
                if ((!fb.correct || fb.note != null) && fb.solution.isNotEmpty()) {
                    Text("Lösung: ${fb.solution}", style = IosType.Callout)
                }
                IosButton("Weiter", { vm.next(s) }, style = if (fb.correct) ButtonStyle.Success else ButtonStyle.Destructive)
            } else if (ex !is Exercise.Match) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Skipping sends no answer and `forceWrong = true`.
                    IosButton("Überspringen", { vm.check(s, null, null, forceWrong = true) },
                        Modifier.weight(1f), ButtonStyle.Plain)
                    if (ex is Exercise.Type || ex is Exercise.Bank || ex is Exercise.Listen) {
                        // The same `check` lambda that Enter uses.
                        IosButton("Überprüfen", check, Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun Speaker(onClick: () -> Unit) = TextButton(onClick) { Text("🔊", fontSize = 22.sp) }

@Composable
private fun Option(text: String, onClick: () -> Unit) =
    OutlinedButton(onClick, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(text, style = IosType.Body) }

/** A prompt whose words show their gloss when tapped. */
@Composable
private fun Prompt(text: String, german: Boolean, s: LessonSession) {
    // The shown gloss is remembered per prompt text, so it clears when the prompt changes.
    var hint by remember(text) { mutableStateOf<String?>(null) }
    Column {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Words are split only on single spaces, so punctuation stays attached to the word
            // passed to `hint`. Only words with a gloss are underlined and tappable.
            text.split(' ').forEach { word ->
                val gloss = s.index.hint(word, german)
                Text(word, style = IosType.Prompt,
                    textDecoration = if (gloss != null) TextDecoration.Underline else null,
                    modifier = if (gloss != null) Modifier.clickable { hint = "$word: $gloss" } else Modifier)
            }
        }
        hint?.let { Text(it, style = IosType.Callout, color = Ios.SecondaryLabel) }
    }
}

@Composable
private fun AnswerField(value: TextFieldValue, onChange: (TextFieldValue) -> Unit, chars: List<String>, insert: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), placeholder = { Text("Deine Antwort") })
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // One button per character in the course's list; each inserts at the caret through
        // `insert`.
        chars.forEach { c -> OutlinedButton({ insert(c) }) { Text(c) } }
    }
}

@Composable
private fun ChipRow(words: List<String>, color: Color, line: Color, tag: String = "", onTap: (Int) -> Unit) {
    // The minimum height keeps an empty row visible. `line` fills the row behind the chips.
    FlowRow(Modifier.fillMaxWidth().heightIn(min = 48.dp).background(line, RoundedCornerShape(10.dp)).padding(6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // `onTap` receives the chip's position in `words`, not in `ex.chips`, so callers map it
        // back themselves.
        words.forEachIndexed { i, w ->
            Text(w, style = IosType.Body, modifier = Modifier.testTag(tag)
                .background(color, RoundedCornerShape(8.dp)).clickable { onTap(i) }.padding(horizontal = 12.dp, vertical = 8.dp))
        }
    }
}

/** Pairs in two shuffled columns: a right pair is marked done, a wrong one let go. */
@Composable
private fun MatchView(ex: Exercise.Match, s: LessonSession, state: AppState, vm: AppViewModel) {
    // Both columns are shuffled once per exercise and keep that order across recompositions.
    val left = remember(ex) { ex.pairs.map { it.first }.shuffled() }
    val right = remember(ex) { ex.pairs.map { it.second }.shuffled() }
    var pickLeft by remember(ex) { mutableStateOf<String?>(null) }
    var pickRight by remember(ex) { mutableStateOf<String?>(null) }
    // Holds matched left words as they are and matched right words behind a NUL prefix, so a word
    // appearing on both sides stays two separate keys.
    var done by remember(ex) { mutableStateOf(setOf<String>()) }
    // Stores the picks, and waits while either side is missing. Once both are set, it clears them
    // whether or not they match, so a wrong pair is simply let go. A right pair plays the sound
    // and adds both keys. When the set holds two keys per pair (8 for 4 pairs), the exercise is
    // sent to `check` with no answer.
    fun tryPair(l: String?, r: String?) {
        pickLeft = l; pickRight = r
        if (l == null || r == null) return
        pickLeft = null; pickRight = null
        if ((l to r) !in ex.pairs) return
        vm.audio.pairFound(state.settings.sound)
        done = done + l + "\u0000$r"
        if (done.size == 2 * ex.pairs.size) vm.check(s, null, null)
    }
    Text("Finde die Paare.", style = IosType.Prompt)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // One loop draws both columns; `isLeft` selects the key form and which pick to compare.
        listOf(left to true, right to false).forEach { (words, isLeft) ->
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                words.forEach { w ->
                    val key = if (isLeft) w else "\u0000$w"
                    val picked = if (isLeft) pickLeft == w else pickRight == w
                    OutlinedButton(
                        { if (isLeft) tryPair(w, pickRight) else tryPair(pickLeft, w) },
                        Modifier.fillMaxWidth(), enabled = key !in done,
                        colors = ButtonDefaults.outlinedButtonColors(if (picked) Ios.BlueTint else Color.Transparent),
                    ) { Text(w, color = if (key in done) Ios.TertiaryLabel else if (picked) Ios.Blue else Ios.Label) }
                }
            }
        }
    }
}

@Composable
fun ResultScreen(r: Screen.Result, vm: AppViewModel) {
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        Alignment.CenterHorizontally) {
        Text(r.title, style = IosType.Title1)
        // The detail and accuracy lines appear only when the result carries them.
        r.detail?.let { Text(it, style = IosType.Body) }
        Text("+${r.xp} XP", style = IosType.Title2, color = Ios.Orange)
        Text("Fehler: ${r.mistakes}", style = IosType.Body)
        r.accuracy?.let { Text("Genauigkeit: $it %", style = IosType.Body) }
        if (r.goalReached) Text("Tagesziel erreicht!", style = IosType.Headline, color = Ios.GreenDark)
        IosButton("Weiter", { vm.screen = Screen.Home })
    }
}

@Composable
fun FailedScreen(f: Screen.Failed, vm: AppViewModel) {
    Column(Modifier.fillMaxSize().padding(24.dp), Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        Alignment.CenterHorizontally) {
        Text("💔", fontSize = 48.sp)
        Text("Keine Herzen mehr", style = IosType.Title1)
        Text("Versuch es gleich noch einmal – diesmal etwas leichter.", style = IosType.Body)
        // Retrying is left to the screen's own `retry`, while "Zurück" just returns home.
        IosButton("Nochmal versuchen", { f.retry() })
        IosButton("Zurück", { vm.screen = Screen.Home }, style = ButtonStyle.Plain)
    }
}
