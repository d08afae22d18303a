/*
 * Keeps the app's observable state in a StateFlow, built from LocalStore and kept current as the
 * user acts and as sync runs. Progress shown to the user is always the last server progress with
 * the locally pending learn events replayed on top of it. Lesson, practice and reset actions
 * append an event to the pending list, update the state at once and start a background sync. A
 * sync runs under a mutex and goes through content, then progress, then settings; its failures set
 * the offline flag, end the session on 401, or are logged. The pending list and the settings are
 * each guarded by a monitor, because UI calls and the sync coroutine touch both.
 */
package de.lorlevan.parla.data

import de.lorlevan.parla.engine.Course
import de.lorlevan.parla.engine.LearnEvent
import de.lorlevan.parla.engine.Progress
import de.lorlevan.parla.engine.ProgressLogic
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * App-Schicht: hält den beobachtbaren Zustand, führt Synchronisation,
 * Kontowechsel und Fortschrittsberechnung eigenständig durch.
 */
class Repository(
    private val store: LocalStore,
    device: String,
    private val log: Logger,
) {
    /**
     * Server URL and token are passed as lambdas rather than values, so the client can see values
     * that change later, such as the URL set in authenticate before the first request.
     */
    private val api = ApiClient({ store.serverUrl }, { store.token })
    /**
     * The SupervisorJob keeps one failed background launch from cancelling the scope and every
     * later sync.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Serialises sync runs. When several record calls queue background syncs, each run reads the
     * pending list only after the previous run has removed the events it sent.
     */
    private val syncMutex = Mutex()
    private val pendingLock = Any()
    private val settingsLock = Any()
    /**
     * The device name is cut to at most 100 characters before it is sent with login or register.
     */
    private val device = device.take(100)

    /**
     * Built synchronously at construction from cached data only. No network call happens until
     * sync.
     */
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<AppState> = _state

    private fun initialState(): AppState {
        val courses = loadCachedCourses()
        val pending = store.pending()
        return AppState(
            loggedIn = store.token != null,
            username = store.username,
            serverUrl = store.serverUrl,
            courses = courses,
            progress = fold(store.serverProgress(), pending, courses),
            settings = store.settings(),
            pendingCount = pending.size,
            largeText = store.largeText,
        )
    }

    private fun loadCachedCourses(): List<Course> {
        // With no cached list the result is empty. A course whose text is missing or fails to
        // parse is skipped, and a parse failure is logged, so the state only holds courses that
        // parse.
        val (_, infos) = store.courseList() ?: return emptyList()
        return infos.mapNotNull { info ->
            val text = store.courseText(info.id) ?: return@mapNotNull null
            runCatching { Codec.parseCourse(text, info.hash) }
                .onFailure { log.warn("Cached course ${info.id} unreadable", it) }
                .getOrNull()
        }
    }

    /** Serverstand + lokale Buchungen → aktueller Anzeigefortschritt. */
    private fun fold(server: Progress, pending: List<LearnEvent>, courses: List<Course>): Progress {
        // Events are applied in list order. For example, with server XP 40 and pending lessons
        // worth 10 and 12, the result has both added. The course argument is null when the event's
        // course is not loaded.
        var progress = server
        for (e in pending) {
            progress = ProgressLogic.apply(progress, e, courses.firstOrNull { it.id == e.course })
        }
        return progress
    }

    // --- Meldungen & Einstellungen ---

    fun consumeMessage() = _state.update { it.copy(message = null) }

    /**
     * The message stays in the state until consumeMessage clears it.
     */
    fun showMessage(text: String) = _state.update { it.copy(message = text) }

    fun setLargeText(on: Boolean) {
        // Persisted first, so the setting survives a restart even if the state is never read
        // again.
        store.largeText = on
        _state.update { it.copy(largeText = on) }
    }

    // --- Konto ---

    suspend fun authenticate(serverUrl: String, username: String, password: String, register: Boolean) {
        // Stored before the request, because the API client reads the URL from the store.
        store.serverUrl = serverUrl
        val session = if (register) api.register(username, password, device)
        else api.login(username, password, device)

        // Bei Kontowechsel zuerst den alten Stand verwerfen, dann den neuen
        // Serverstand übernehmen.
        if (store.username != null && !store.username.equals(session.username, ignoreCase = true)) {
            // Usernames are compared without regard to case, so "ABC" and "abc" count as the same
            // account and keep their local data.
            store.clearAccount()
        }
        store.token = session.token
        store.username = session.username
        _state.update {
            it.copy(
                loggedIn = true,
                username = session.username,
                serverUrl = store.serverUrl,
                progress = fold(store.serverProgress(), store.pending(), it.courses),
                settings = store.settings(),
            )
        }
        // Runs after the new token is stored, so this first sync uses the new account.
        sync()
    }

    /**
     * Abmelden: erst synchronisieren, dann lokale Kontodaten löschen.
     * Ergebnis true = ohne Datenverlust abgemeldet.
     */
    suspend fun logout(): Boolean {
        // If the sync cannot send everything (offline, for example), the events still pending are
        // lost by clearAccount. The return value reports exactly that.
        sync()
        val lossless = store.pending().isEmpty()
        // Server logout failures are ignored, so the local logout goes ahead even without a
        // connection.
        runCatching { api.logout() }
        store.clearAccount()
        _state.update {
            it.copy(loggedIn = false, username = null, progress = Progress(),
                settings = Codec.Settings(), pendingCount = 0)
        }
        return lossless
    }

    suspend fun changePassword(old: String, new: String) {
        // Only the server is changed. No local state depends on the password.
        api.changePassword(old, new)
    }

    suspend fun deleteAccount(password: String) {
        // If this call throws, the local account data and state stay untouched.
        api.deleteAccount(password)
        store.clearAccount()
        _state.update {
            it.copy(loggedIn = false, username = null, progress = Progress(),
                settings = Codec.Settings(), pendingCount = 0)
        }
    }

    private fun sessionExpired() {
        // Only the token is cleared. Username and pending events are kept, so logging in again as
        // the same user keeps them.
        store.token = null
        _state.update { it.copy(loggedIn = false, message = "Bitte melde dich erneut an.") }
    }

    // --- Synchronisation ---

    /** Stößt eine Hintergrundsynchronisation an. */
    fun syncInBackground() {
        scope.launch { sync() }
    }

    suspend fun sync() {
        // Without a token, nothing is done and the syncing flag is not touched.
        if (store.token == null) return
        syncMutex.withLock {
            _state.update { it.copy(syncing = true) }
            try {
                // Content comes first, so progress is folded against the fresh course list and
                // settings can drop an unknown course. An exception skips the remaining steps.
                syncContent()
                syncProgress()
                syncSettings()
                _state.update { it.copy(offline = false) }
            } catch (e: OfflineException) {
                _state.update { it.copy(offline = true) }
            } catch (e: ApiException) {
                if (e.status == 401) sessionExpired() else log.warn("Sync failed: ${e.code} ${e.message}")
            } catch (e: Exception) {
                log.error("Sync failed", e)
            } finally {
                _state.update { it.copy(syncing = false) }
            }
        }
    }

    private suspend fun syncContent() {
        val cached = store.courseList()
        // Hinweis-Toast nur bei echten Aktualisierungen, nicht beim Erstabruf;
        // ein fehlender Kurstext zählt wie ein fehlender Kurs (Neuladen).
        val allTextsPresent = cached != null && cached.second.all { store.courseText(it.id) != null }
        // The list hash is sent only when every cached course has its text. Otherwise the server
        // must return the full list, so missing texts are downloaded again.
        val hashHeader = if (allTextsPresent) cached.first else null
        val head = api.courseList(hashHeader)
        val body = head.body ?: return // Inhalt unverändert
        val (newHash, list) = Codec.parseCourseList(JSONObject(body))
        var changed = 0
        for (info in list) {
            val old = cached?.second?.firstOrNull { it.id == info.id }
            if (old != null && old.hash == info.hash && store.courseText(info.id) != null) continue
            // A course with no body is skipped and not counted as changed.
            val text = api.course(info.id, null).body ?: continue
            // Validieren, bevor zwischengespeichert wird.
            Codec.parseCourse(text, info.hash)
            store.saveCourse(info.id, text)
            changed++
        }
        // Entfernte Kurse löschen.
        cached?.second?.filter { c -> list.none { it.id == c.id } }
            ?.forEach { store.deleteCourse(it.id) }
        // Saved only after the course texts, so a new hash is never recorded for content that was
        // not fetched.
        store.saveCourseList(newHash, list)
        val courses = loadCachedCourses()
        _state.update {
            it.copy(
                courses = courses,
                progress = fold(store.serverProgress(), store.pending(), courses),
                message = if (changed > 0 && cached != null) "Neue Lerninhalte wurden geladen." else it.message,
            )
        }
    }

    private suspend fun syncProgress() {
        // This snapshot decides which events count as sent.
        val batch = synchronized(pendingLock) { store.pending() }
        var progressJson: JSONObject? = null
        // Events are sent in chunks of 200; 450 events go as 200, 200 and 50. The progress from
        // the last response is kept. With no events, progress is fetched separately.
        for (part in batch.chunked(200)) {
            val response = api.postEvents(Codec.eventsJson(part))
            progressJson = response.getJSONObject("progress")
            val rejected = response.optJSONArray("rejected")
            if (rejected != null && rejected.length() > 0) log.warn("Server rejected events: $rejected")
        }
        val server = Codec.parseProgress(progressJson ?: api.progress())
        store.saveServerProgress(server)
        // Gesendete Buchungen entfernen; inzwischen neu hinzugekommene bleiben erhalten.
        val sentIds = batch.map { it.id }.toSet()
        val remaining = synchronized(pendingLock) {
            val still = store.pending().filterNot { it.id in sentIds }
            store.savePending(still)
            still
        }
        _state.update {
            it.copy(
                progress = fold(server, remaining, it.courses),
                pendingCount = remaining.size,
            )
        }
    }

    private suspend fun syncSettings() {
        // Snapshot compared after the request to detect local edits made meanwhile.
        val sent = store.settings()
        val settings = if (store.settingsDirty) {
            // The dirty flag is cleared only after putSettings succeeds and nothing changed
            // meanwhile. Otherwise the settings are sent again on the next sync.
            api.putSettings(sent)
        } else {
            // Not dirty, so the server's settings win and the username is refreshed from the
            // server.
            val me = api.me()
            store.username = me.username
            me.settings
        }
        synchronized(settingsLock) {
            // A change made while the request ran is kept, still dirty, for the next sync.
            if (store.settings() != sent) return
            store.settingsDirty = false
            store.saveSettings(settings)
        }
        _state.update { state ->
            val current = settings.course
            // A course id that is not among the loaded courses is cleared in the state only; the
            // stored settings keep it.
            val adjusted = if (current != null && state.courses.none { it.id == current })
                settings.copy(course = null) // unbekannter Kurs wird zurückgesetzt
            else settings
            state.copy(username = store.username, settings = adjusted)
        }
    }

    // --- Lernereignisse ---

    private fun record(event: LearnEvent) {
        // The append happens under the lock, so a sync removing sent events cannot overwrite it
        // with a stale list.
        val newPending = synchronized(pendingLock) {
            val list = store.pending() + event
            store.savePending(list)
            list
        }
        _state.update {
            it.copy(
                progress = ProgressLogic.apply(it.progress, event, it.courses.find { c -> c.id == event.course }),
                pendingCount = newPending.size,
            )
        }
        syncInBackground()
    }

    /**
     * Ids let syncProgress tell sent events from ones added later.
     */
    private fun newId(): String = UUID.randomUUID().toString()

    /**
     * The local date in ISO form, for example 2000-01-31.
     */
    private fun today(): String = LocalDate.now().toString()

    /** Schließt eine Lektion ab und bucht die Buchung. Liefert das Lektions-XP. */
    fun completeLesson(course: String, skill: String, lesson: Int, heartsLeft: Int, correct: Int, total: Int): Int {
        // XP depends only on the hearts left. The counts of correct and total answers are recorded
        // but do not change it.
        val xp = ProgressLogic.lessonXp(heartsLeft)
        record(
            LearnEvent.Lesson(
                id = newId(), course = course, skill = skill, lesson = lesson,
                xp = xp, day = today(), at = System.currentTimeMillis(),
                correct = correct, total = total,
            ),
        )
        return xp
    }

    fun completePractice(course: String, skills: List<String>, correct: Int, total: Int): Int {
        // Practice always gives the fixed base XP.
        val xp = ProgressLogic.BASE_XP
        record(
            LearnEvent.Practice(
                id = newId(), course = course, skills = skills,
                xp = xp, day = today(), at = System.currentTimeMillis(),
                correct = correct, total = total,
            ),
        )
        return xp
    }

    fun resetCourse(course: String) {
        record(LearnEvent.Reset(id = newId(), course = course, day = today(), at = System.currentTimeMillis()))
    }

    fun updateSettings(transform: (Codec.Settings) -> Codec.Settings) {
        // The transform works on the settings in the state, not the stored copy.
        val next = transform(_state.value.settings)
        synchronized(settingsLock) {
            // Saved and marked dirty under the same lock that syncSettings uses, so its
            // compare-and-clear sees either both changes or neither.
            store.saveSettings(next)
            store.settingsDirty = true
        }
        _state.update { it.copy(settings = next) }
        syncInBackground()
    }
}
