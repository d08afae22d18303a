/*
 * Drives the Repository through sign-in and sync against the ParlaServer stub, mostly on fresh
 * accounts of the shared server. Direct ApiClient calls with the client's token check what the
 * server holds or send requests the repository would not. One test starts its own server so it can
 * hold a settings request while another change is made, and checks that store, state and server
 * all end with both changes.
 */
package de.lorlevan.parla

import de.lorlevan.parla.data.ApiClient
import de.lorlevan.parla.data.ApiException
import de.lorlevan.parla.data.Codec
import de.lorlevan.parla.data.OfflineException
import de.lorlevan.parla.engine.LearnEvent
import de.lorlevan.parla.stubs.ParlaServer
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** Account and sync jobs of the repository against the server stand-in. */
class SyncJobsTest {
    @Test
    fun registerThenSignInFromAnEmptyStore() = runBlocking {
        val name = newName()
        val first = signedIn(name)
        first.repo.completeLesson("it", "basics", 0, 3, 5, 6)
        first.repo.sync()
        val second = Client()
        // The name is sent upper-cased, yet the state reports the stored name. The empty store
        // must then receive both courses, the chosen course and the uploaded lesson.
        second.repo.authenticate(server.url, name.uppercase(), "pw", register = false)
        val state = second.repo.state.value
        assertTrue(state.loggedIn)
        assertEquals(name, state.username)
        assertEquals(setOf("it", "es"), state.courses.map { it.id }.toSet())
        assertEquals("it", state.settings.course)
        assertEquals(1, state.progress.skill("it", "basics").lessons)
    }

    @Test
    fun secondSyncIsAnswered304AndKeepsCourses() = runBlocking {
        val c = signedIn()
        // Sending the stored list hash as the condition yields Conditional(null, hash), which
        // means no new list. consumeMessage clears the sign-in message first, so the null check
        // afterwards concerns only the sync.
        val listHash = c.store.courseList()!!.first
        assertEquals(ApiClient.Conditional(null, listHash),
            ApiClient({ server.url }, { null }).courseList(listHash))
        c.repo.consumeMessage()
        val courses = c.repo.state.value.courses
        c.repo.sync()
        assertEquals(courses, c.repo.state.value.courses)
        assertEquals(null, c.repo.state.value.message)
    }

    @Test
    fun completedLessonIsUploadedOnceAndComesBack() = runBlocking {
        val name = newName()
        val c = signedIn(name)
        c.repo.completeLesson("it", "basics", 0, 2, 4, 6)
        // single() also asserts that exactly one event is pending.
        val event = c.store.pending().single()
        c.repo.sync()
        assertEquals(0, c.repo.state.value.pendingCount)
        assertTrue(c.store.pending().isEmpty())
        // The same event sent again counts once.
        val api = ApiClient({ server.url }, { c.store.token })
        // Posting the already uploaded event again must leave the total at 12 XP, and a fresh
        // sign-in must see the same day total.
        val again = Codec.parseProgress(api.postEvents(Codec.eventsJson(listOf(event))).getJSONObject("progress"))
        assertEquals(12, again.xp.values.sum())
        val fresh = Client()
        fresh.repo.authenticate(server.url, name, "pw", register = false)
        assertEquals(1, fresh.repo.state.value.progress.skill("it", "basics").lessons)
        assertEquals(12, fresh.repo.state.value.progress.xp[(event as LearnEvent.Lesson).day])
    }

    @Test
    fun settingChangedWhileUploadRunsIsKept() = runBlocking {
        val own = ParlaServer(File("stubs/courses")).start()
        val c = Client(own.url)
        c.repo.authenticate(own.url, newName(), "pw", register = true)
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The first PUT /api/settings blocks until release, so the sound change below is made
        // while the course change is still being uploaded.
        own.beforeReply = { if (it == "PUT /api/settings") { held.countDown(); release.await() } }
        c.repo.updateSettings { it.copy(course = "it") }
        // The 10-second bound keeps the test from hanging if that request never arrives.
        assertTrue(held.await(10, TimeUnit.SECONDS))
        c.repo.updateSettings { it.copy(sound = false) }
        release.countDown()
        c.repo.sync()
        assertEquals(Codec.Settings(sound = false, course = "it"), c.store.settings())
        assertEquals(c.store.settings(), c.repo.state.value.settings)
        assertEquals(c.store.settings(), ApiClient({ own.url }, { c.store.token }).me().settings)
        own.stop()
    }

    @Test
    fun unknownCourseEventIsRejected() = runBlocking {
        val c = signedIn()
        val api = ApiClient({ server.url }, { c.store.token })
        // Course "xx" is unknown to the server, which must list event id x1 under rejected.
        val reply = api.postEvents(Codec.eventsJson(listOf(LearnEvent.Reset("x1", "xx", "2026-01-01", 1))))
        assertEquals("x1", reply.getJSONArray("rejected").getString(0))
    }

    @Test
    fun wrongPasswordAndUnreachableServerFail() = runBlocking {
        val name = newName()
        signedIn(name, course = null)
        try {
            Client().repo.authenticate(server.url, name, "falsch", register = false)
            fail()
        } catch (e: ApiException) {
            assertEquals(401, e.status)
            assertEquals("Benutzername oder Passwort ist falsch.", e.message)
        }
        // Binding port 0 and closing the socket gives a free port, so the connection is refused
        // and OfflineException carries the refused-connection reason.
        val port = ServerSocket(0).use { it.localPort }
        try {
            Client().repo.authenticate("http://127.0.0.1:$port", name, "pw", register = false)
            fail()
        } catch (e: OfflineException) {
            assertEquals("Der Server ist unter dieser Adresse nicht erreichbar (Verbindung abgelehnt).", e.reason)
        }
    }

    @Test
    fun expiredTokenSignsOut() = runBlocking {
        val c = signedIn(course = null)
        // Logging out through a separate ApiClient invalidates the shared token on the server. The
        // next sync must then sign out locally and ask the user to sign in again.
        ApiClient({ server.url }, { c.store.token }).logout()
        c.repo.sync()
        assertFalse(c.repo.state.value.loggedIn)
        assertEquals("Bitte melde dich erneut an.", c.repo.state.value.message)
    }
}
