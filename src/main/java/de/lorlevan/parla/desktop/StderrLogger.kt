/*
 * Logger that prints tagged warnings and errors to stderr.
 */
package de.lorlevan.parla.desktop

import de.lorlevan.parla.data.Logger

/** Logger that writes to stderr. */
object StderrLogger : Logger {
    override fun warn(message: String, error: Throwable?) {
        System.err.println("[Parla] WARN $message${error?.let { ": $it" } ?: ""}")
    }

    override fun error(message: String, error: Throwable?) {
        System.err.println("[Parla] ERROR $message")
        // Errors print a full stack trace, while warnings add only the exception text.
        error?.printStackTrace()
    }
}
