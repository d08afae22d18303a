/*
 * Picks a per-OS data directory, created on first use, and builds a Repository on a LocalStore
 * rooted there, with settings in prefs.properties, data under data/, the bundled default server, a
 * host-based device name and StderrLogger.
 */
package de.lorlevan.parla.desktop

import de.lorlevan.parla.data.LocalStore
import de.lorlevan.parla.data.Repository
import java.io.File
import java.net.InetAddress

/** Per-platform data directory and repository factory. */
object DesktopPlatform {
    val isWindows =
        System.getProperty("os.name").lowercase().startsWith("windows")

    /** Linux: `$XDG_DATA_HOME/parla` (or `~/.local/share/parla`); Windows: `%APPDATA%\Parla`. */
    val dataDir: File by lazy {
        val dir =
            if (isWindows) {
                val appData = System.getenv("APPDATA") ?: "${System.getProperty("user.home")}\\AppData\\Roaming"
                File(appData, "Parla")
            } else {
                val xdg = System.getenv("XDG_DATA_HOME")
                // A blank XDG_DATA_HOME counts as unset.
                File(xdg?.takeIf { it.isNotBlank() } ?: "${System.getProperty("user.home")}/.local/share", "parla")
            }
        // Being lazy, this runs once, on first use of dataDir.
        dir.apply { mkdirs() }
    }

    fun createRepository(): Repository {
        val store =
            LocalStore(
                PropertiesPrefs(File(dataDir, "prefs.properties")),
                File(dataDir, "data"),
                BuildInfo.defaultServer,
            )
        return Repository(store, deviceName(), StderrLogger)
    }

    private fun deviceName(): String {
        // Any lookup failure falls back to "PC", giving e.g. "PC (Linux)".
        val host = runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: "PC"
        return "$host (${System.getProperty("os.name")})"
    }
}
