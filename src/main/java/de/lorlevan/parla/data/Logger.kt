package de.lorlevan.parla.data

/** Where the repository reports problems that don't stop the app. */
interface Logger {
    fun warn(message: String, error: Throwable? = null)
    fun error(message: String, error: Throwable? = null)
}
