/*
 * Signs in through the login form. An account is created and logged out first so that the server
 * knows it. A wrong password must then show the server's message, and the right one reaches the
 * home screen without a course, where the statistics tab opens.
 */
package de.lorlevan.parla

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Rule
import org.junit.Test

class MainContentTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun signInShowsServerMessageThenReachesHome() {
        val name = newName()
        // logout is suspending, hence runBlocking. The Client shown next is a new one with its own
        // empty store.
        signedIn(name, course = null).repo.let { kotlinx.coroutines.runBlocking { it.logout() } }
        rule.showMain(Client())
        // The server field is replaced rather than typed into because it can already hold an
        // address. Replacing the password field later removes "falsch".
        rule.onNode(hasSetTextAction() and hasText("Serveradresse")).performTextReplacement(server.url)
        rule.onNode(hasSetTextAction() and hasText("Benutzername")).performTextInput(name)
        rule.onNode(hasSetTextAction() and hasText("Passwort")).performTextInput("falsch")
        rule.button("Anmelden").performClick()
        rule.waitForText("Benutzername oder Passwort ist falsch.")
        rule.onNode(hasSetTextAction() and hasText("Passwort")).performTextReplacement("pw")
        rule.button("Anmelden").performClick()
        rule.waitForText("Du hast noch keinen Kurs gewählt.")
        rule.tap("Statistik").performClick()
        rule.waitForText("XP insgesamt")
    }
}
