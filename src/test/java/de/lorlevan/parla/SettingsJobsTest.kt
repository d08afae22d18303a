/*
 * Checks settings and account jobs against the shared server. A settings switch must reach the
 * server's settings, a course reset must empty the course locally and, after sync, on the server,
 * and password change and deletion are checked by fresh sign-ins. Logout must report whether
 * pending events were sent.
 */
package de.lorlevan.parla

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import de.lorlevan.parla.data.ApiClient
import de.lorlevan.parla.data.ApiException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test

class SettingsJobsTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Returns true only when authenticate throws ApiException; any other exception escapes and
     * fails the test.
     */
    private fun signInFails(name: String, password: String) = try {
        runBlocking { Client().repo.authenticate(server.url, name, password, register = false) }
        false
    } catch (e: ApiException) { true }

    @Test
    fun switchChangesSettingsAndReachesServer() {
        val c = signedIn()
        rule.showMain(c)
        rule.waitForText("Weiter lernen")
        rule.tap("Einstellungen").performClick()
        rule.waitForText("Töne")
        // The first toggleable node is taken to be the sound switch, the first row of the "Lernen"
        // section.
        rule.onAllNodes(isToggleable())[0].performClick()
        // A cleared settingsDirty flag together with sound off shows that the upload finished,
        // after which the server is queried directly.
        waitFor("settings synced") { !c.repo.state.value.settings.sound && !c.store.settingsDirty }
        val me = runBlocking { ApiClient({ server.url }, { c.store.token }).me() }
        assertFalse(me.settings.sound)
        assertEquals("it", me.settings.course)
    }

    @Test
    fun resetEmptiesCourseHereAndOnServer() = runBlocking {
        val c = signedIn()
        c.repo.completeLesson("it", "basics", 0, 3, 6, 6)
        c.repo.sync()
        c.repo.resetCourse("it")
        assertNull(c.repo.state.value.progress.courses["it"])
        c.repo.sync()
        val server = ApiClient({ server.url }, { c.store.token }).progress()
        assertFalse(server.getJSONObject("courses").has("it"))
    }

    @Test
    fun changedPasswordAndDeletedAccount() = runBlocking {
        val name = newName()
        val c = signedIn(name, course = null)
        try {
            c.repo.changePassword("falsch", "neu")
            fail()
        } catch (e: ApiException) {
            assertEquals("Das bisherige Passwort ist falsch.", e.message)
        }
        c.repo.changePassword("pw", "neu")
        assertTrue(signInFails(name, "pw"))
        assertFalse(signInFails(name, "neu"))
        c.repo.deleteAccount("neu")
        assertFalse(c.repo.state.value.loggedIn)
        assertTrue(signInFails(name, "neu"))
    }

    @Test
    fun logoutReportsLostEvents() = runBlocking {
        // A fresh account with nothing pending must log out cleanly.
        assertTrue(signedIn().repo.logout())
        val c = signedIn()
        // Nothing is expected to listen on port 1, so the lesson event cannot be sent. logout then
        // returns false but still signs out.
        c.store.serverUrl = "http://127.0.0.1:1"
        c.repo.completeLesson("it", "basics", 0, 3, 6, 6)
        assertFalse(c.repo.logout())
        assertFalse(c.repo.state.value.loggedIn)
    }
}
