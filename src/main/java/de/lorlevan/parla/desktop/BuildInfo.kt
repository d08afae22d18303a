package de.lorlevan.parla.desktop

import java.util.Properties

/** Version and default server URL, read from the bundled `parla.properties` resource. */
object BuildInfo {
    /**
     * If the resource is absent, the properties stay empty and the defaults below apply.
     */
    private val props: Properties =
        Properties().also { p ->
            BuildInfo::class.java.getResourceAsStream("/parla.properties")?.use { p.load(it) }
        }
    val version: String = props.getProperty("version", "dev")
    val defaultServer: String = props.getProperty("server", "https://parla.example")
}
