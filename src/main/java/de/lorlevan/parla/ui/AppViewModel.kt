/*
 * Drives a language-learning desktop UI by holding Compose-observable screen, tab, busy and error
 * state and passing account and settings actions to the Repository. It also runs lessons and
 * practice sessions: LessonBuilder builds the exercises from a cached per-course CourseIndex and
 * shows them as Screen.Lesson with a mutable LessonSession. During a session, check grades an
 * answer and stores the feedback, and next advances or calls finish, which reports the result to
 * the repository and shows Screen.Result. Coroutines run on the Main dispatcher under a
 * SupervisorJob, so a failing launch does not cancel its siblings, and close cancels them all.
 */
package de.lorlevan.parla.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.lorlevan.parla.data.ApiException
import de.lorlevan.parla.data.AppState
import de.lorlevan.parla.data.OfflineException
import de.lorlevan.parla.data.Repository
import de.lorlevan.parla.desktop.Audio
import de.lorlevan.parla.engine.Course
import de.lorlevan.parla.engine.CourseIndex
import de.lorlevan.parla.engine.Exercise
import de.lorlevan.parla.engine.LessonBuilder
import de.lorlevan.parla.engine.ProgressLogic
import de.lorlevan.parla.engine.Skill
import de.lorlevan.parla.engine.Text
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(val repo: Repository, val audio: Audio) {
    /**
     * The Main dispatcher keeps writes to the Compose state below on the UI thread, and close
     * cancels this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val state: StateFlow<AppState> = repo.state

    var screen by mutableStateOf<Screen>(Screen.Home)
    var tab by mutableStateOf(Tab.LEARN)
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)

    /**
     * The cache is keyed by course id, and indexFor replaces an entry whose course hash no longer
     * matches.
     */
    private val indexes = HashMap<String, CourseIndex>()

    init {
        // Tell the user when no voice is installed for the course language.
        audio.onMissingVoice = {
            val lang = state.value.course?.name ?: "diese Sprache"
            repo.showMessage("Für $lang ist auf diesem Computer keine Stimme installiert – mehr dazu in den Einstellungen.")
        }
    }

    fun tap() = audio.tap(state.value.settings.sound)

    // Cached index per course, rebuilt when the course content hash changes.
    private fun indexFor(c: Course): CourseIndex =
        indexes[c.id]?.takeIf { it.course.hash == c.hash } ?: CourseIndex(c).also { indexes[c.id] = it }

    // ---- auth ----

    fun authenticate(server: String, username: String, password: String, register: Boolean) {
        // The busy flag blocks a second submit while one is running, and the previous error is
        // cleared before each attempt.
        if (busy) return
        busy = true; error = null
        scope.launch {
            try {
                repo.authenticate(server, username.trim(), password, register)
                screen = Screen.Home
            } catch (e: ApiException) {
                // ApiException shows its own message and OfflineException its reason; any other
                // exception gets a generic prefix, and finally resets busy in every case.
                error = e.message
            } catch (e: OfflineException) {
                error = e.reason
            } catch (e: Exception) {
                error = "Unerwarteter Fehler: ${e.message}"
            } finally { busy = false }
        }
    }

    /**
     * After logout the UI returns to Home and the Learn tab, and onDone receives the Boolean
     * returned by repo.logout.
     */
    fun logout(onDone: (Boolean) -> Unit) = scope.launch {
        busy = true
        val clean = repo.logout()
        busy = false
        screen = Screen.Home
        tab = Tab.LEARN
        onDone(clean)
    }

    fun changePassword(old: String, new: String, onResult: (String?) -> Unit) = scope.launch {
        // The callback receives null on success and an error text for API or connection failures.
        val err = try { repo.changePassword(old, new); null } catch (e: ApiException) { e.message } catch (e: OfflineException) { "Keine Verbindung zum Server." }
        onResult(err)
    }

    fun deleteAccount(password: String, onResult: (String?) -> Unit) = scope.launch {
        // The screen resets to Home only when the deletion call returns without throwing.
        val err = try { repo.deleteAccount(password); screen = Screen.Home; null }
        catch (e: ApiException) { e.message }
        catch (e: OfflineException) { "Keine Verbindung zum Server." }
        onResult(err)
    }

    fun sync() = repo.syncInBackground()

    // ---- courses ----

    fun selectCourse(id: String) {
        repo.updateSettings { it.copy(course = id) }
        screen = Screen.Home
        tab = Tab.LEARN
    }

    // ---- learning ----

    private fun builder(c: Course) = LessonBuilder(indexFor(c))

    /**
     * This sets the TTS language as a side effect, then reports whether listening exercises are
     * wanted: the setting is on and audio is available.
     */
    private fun listening(c: Course): Boolean { audio.setLanguage(c.tts); return state.value.settings.listen && audio.available }

    fun difficulty(c: Course, skill: Skill): Double = ProgressLogic.difficulty(state.value.progress, c, skill)

    fun nextLesson(c: Course): Pair<Skill, Int>? {
        val p = state.value.progress
        // This picks the first skill in course order whose row is open and that is not done,
        // paired with its progress record's lessons count; it returns null when there is no such
        // skill.
        c.skills.firstOrNull { ProgressLogic.rowOpen(p, c, it.row) && !ProgressLogic.isDone(p, c, it) }?.let { s ->
            return s to p.skill(c.id, s.id).lessons
        }
        return null
    }

    fun weakSkills(c: Course): List<Skill> {
        val p = state.value.progress
        // A weak skill is one that is done but has a strength below 4.
        return c.skills.filter { ProgressLogic.isDone(p, c, it) && ProgressLogic.strength(p, c, it) < 4 }
    }

    fun startLesson(skill: Skill, lesson: Int, ease: Double = 0.0) {
        val c = state.value.course ?: return
        audio.setLanguage(c.tts)
        // Ease lowers the difficulty, clamped at zero, so a difficulty of 0.2 with ease 0.3 gives
        // 0.0.
        val diff = (difficulty(c, skill) - ease).coerceAtLeast(0.0)
        val exercises = builder(c).lesson(skill, lesson, listening(c), diff)
        screen = Screen.Lesson(LessonSession(c, indexFor(c), exercises, skill.id, lesson, emptyList(), diff))
    }

    fun startPractice(skill: Skill?) {
        val c = state.value.course ?: return
        val progress = state.value.progress
        // Without an explicit skill, up to three done skills are chosen, weakest first and ties
        // broken by ascending lastPracticed.
        val skills = skill?.let { listOf(it) }
            ?: c.skills.filter { ProgressLogic.isDone(progress, c, it) }
                .sortedWith(compareBy({ ProgressLogic.strength(progress, c, it) }, { progress.skill(c.id, it.id).lastPracticed }))
                .take(3)
        if (skills.isEmpty()) return
        audio.setLanguage(c.tts)
        startPracticeSkills(c, skills.map { it.id })
    }

    fun check(s: LessonSession, answer: String?, choice: String?, forceWrong: Boolean = false) {
        // While feedback is showing, the answer is already graded, so repeated calls are ignored.
        if (s.feedback != null) return
        val ex = s.current
        val grade = when {
            forceWrong -> Text.Grade(false)
            ex is Exercise.Bank -> Text.grade(answer ?: "", ex.accepted, s.index.known(ex.toGerman))
            ex is Exercise.Type -> Text.grade(answer ?: "", ex.accepted, s.index.known(ex.toGerman))
            ex is Exercise.Listen -> Text.grade(answer ?: "", ex.sentence.target, s.index.known(false))
            ex is Exercise.Choice -> Text.Grade(choice == ex.solution)
            ex is Exercise.Word -> Text.Grade(choice == ex.solution)
            // Match exercises are always graded as correct.
            ex is Exercise.Match -> Text.Grade(true)
            else -> Text.Grade(false)
        }
        // A wrong answer adds a mistake and costs a heart; when no hearts are left the session
        // fails instead. For example, with one heart the first miss leaves 0 and the second sets
        // failed.
        if (!grade.correct) {
            s.mistakes++
            if (s.hearts == 0) s.failed = true else s.hearts--
        }
        // Match exercises do not count toward answered, correctAnswers or adaptation.
        if (ex !is Exercise.Match) {
            s.answered++
            if (grade.correct) s.correctAnswers++
            adapt(s, grade.correct)
        }
        if (!forceWrong) audio.feedback(grade.correct, state.value.settings.sound)
        // Speak the correct answer right away.
        val spoken = when (ex) {
            is Exercise.Bank -> if (!ex.toGerman) ex.sentence.target[0] else null
            is Exercise.Type -> if (!ex.toGerman) ex.sentence.target[0] else null
            is Exercise.Listen -> ex.sentence.target[0]
            else -> null
        }
        spoken?.let { audio.speak(it) }
        // Feedback stays set until next clears it, which is what blocks regrading.
        s.feedback = LessonSession.Feedback(grade.correct, grade.note, ex.solution, forceWrong)
    }

    fun next(s: LessonSession) {
        if (s.failed) {
            // The Failed screen gets a retry action that restarts the same lesson or practice with
            // ease 0.3.
            screen = Screen.Failed { if (s.isPractice) startPracticeSkills(s.course, s.practiceSkills, ease = 0.3) else s.course.skill(s.skillId!!)?.let { startLesson(it, s.lessonIndex!!, ease = 0.3) } }
            return
        }
        // Size is read from the possibly adapted exercise list, so exercises that adapt inserted
        // or removed are respected.
        if (s.position + 1 >= s.exercises.size) finish(s)
        else { s.feedback = null; s.position++ }
    }

    private fun startPracticeSkills(c: Course, skillIds: List<String>, ease: Double = 0.0) {
        val skills = skillIds.mapNotNull { c.skill(it) }
        if (skills.isEmpty()) return
        // Difficulties are averaged, so 0.5 and 0.7 with ease 0.3 give 0.6 − 0.3 = 0.3.
        val diff = (skills.map { difficulty(c, it) }.average() - ease).coerceAtLeast(0.0)
        val exercises = builder(c).practice(skills, listening(c), diff)
        screen = Screen.Lesson(LessonSession(c, indexFor(c), exercises, null, null, skillIds, diff))
    }

    /**
     * Four correct answers in a row adjust the remaining exercises after the current one with true
     * and 2, and two wrong in a row with false and 3. Each trigger resets its streak, so a new
     * full streak is needed.
     */
    private fun adapt(s: LessonSession, correct: Boolean) {
        if (correct) {
            s.wrongInARow = 0; s.rightInARow++
            if (s.rightInARow >= 4) {
                s.exercises = builder(s.course).adjust(s.exercises, s.position + 1, true, 2)
                s.rightInARow = 0
            }
        } else {
            s.rightInARow = 0; s.wrongInARow++
            if (s.wrongInARow >= 2) {
                s.exercises = builder(s.course).adjust(s.exercises, s.position + 1, false, 3)
                s.wrongInARow = 0
            }
        }
    }

    /**
     * The remaining exercise list is replaced by the builder's version without listening
     * exercises.
     */
    fun skipListening(s: LessonSession) { s.exercises = builder(s.course).withoutListening(s.exercises) }

    private fun finish(s: LessonSession) {
        // Today's XP is keyed by the ISO date string and read before the repository records the
        // session.
        val before = state.value.progress.xp[LocalDate.now().toString()] ?: 0
        val c = s.course
        val (title, subtitle, xp) = if (s.isPractice) {
            val gained = repo.completePractice(c.id, s.practiceSkills, s.correctAnswers, s.answered)
            Triple("Training abgeschlossen!", "Deine Fertigkeiten sind wieder voll aufgeladen.", gained)
        } else {
            val skill = c.skill(s.skillId!!)!!
            // Done status is read before and after completeLesson to detect whether this lesson
            // completed the skill.
            val wasDone = ProgressLogic.isDone(state.value.progress, c, skill)
            val gained = repo.completeLesson(c.id, skill.id, s.lessonIndex!!, s.hearts, s.correctAnswers, s.answered)
            val nowDone = ProgressLogic.isDone(state.value.progress, c, skill)
            if (!wasDone && nowDone) Triple("Fertigkeit gemeistert!", "${skill.icon} ${skill.title} ist jetzt golden.", gained)
            else Triple("Lektion abgeschlossen!", null, gained)
        }
        val goal = state.value.settings.goal
        // Accuracy is an integer percent, so 7 of 9 gives 77; it is null when nothing was
        // answered, for example a session of only Match exercises.
        val accuracy = if (s.answered > 0) 100 * s.correctAnswers / s.answered else null
        audio.lessonComplete(state.value.settings.sound)
        // The goal flag is true only when this session crosses the daily goal: with before 40,
        // goal 50 and xp 15 it is true, but with before 55 it is false.
        screen = Screen.Result(title, subtitle, xp, s.mistakes, before < goal && before + xp >= goal, accuracy)
    }

    fun quitLesson() { audio.stop(); screen = Screen.Home }

    fun close() {
        // Coroutines are cancelled before the audio is released.
        scope.cancel()
        audio.release()
    }
}
