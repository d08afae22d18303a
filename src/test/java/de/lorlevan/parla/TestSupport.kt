package de.lorlevan.parla

import de.lorlevan.parla.data.LocalStore
import de.lorlevan.parla.data.Repository
import de.lorlevan.parla.desktop.PropertiesPrefs
import de.lorlevan.parla.desktop.StderrLogger
import de.lorlevan.parla.stubs.ParlaServer
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** The server stand-in, started once for all tests; each test uses accounts of its own. */
val server: ParlaServer by lazy { ParlaServer(File("stubs/courses")).start() }

class Client(url: String = server.url) {
    val dir: File = Files.createTempDirectory("parla").toFile()
    // Joined as DesktopPlatform.createRepository joins them.
    val store = LocalStore(PropertiesPrefs(File(dir, "prefs.properties")), File(dir, "data"), url)
    val repo = Repository(store, "test", StderrLogger)
}

fun newName() = "u" + UUID.randomUUID().toString().take(8)

/** A fresh account, signed in, with the Italian course chosen and synced. */
fun signedIn(name: String = newName(), course: String? = "it"): Client = Client().also { c ->
    runBlocking {
        c.repo.authenticate(server.url, name, "pw", register = true)
        if (course != null) {
            c.repo.updateSettings { it.copy(course = course) }
            c.repo.sync()
        }
    }
}

fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}
