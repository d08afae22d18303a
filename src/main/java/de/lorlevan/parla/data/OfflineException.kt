package de.lorlevan.parla.data

/**
 * Thrown when the server is unreachable (no connection, DNS failure,
 * TLS problem, timeout).
 *
 * [reason] is a short human-readable description of the failure class, so the
 * UI can tell the actual cause instead of a generic "no connection".
 */
class OfflineException(cause: Throwable) : Exception("Keine Verbindung zum Server.", cause) {
    /**
     * Computed once, from the cause passed in.
     */
    val reason: String = describe(cause)

    private companion object {
        fun describe(e: Throwable): String {
            // Walks the whole cause chain, so a wrapped failure still matches below.
            val chain = generateSequence(e) { it.cause }.toList()
            // Class names and messages from the chain, joined into one string for the text checks.
            val types = chain.map { it.javaClass.simpleName + " " + (it.message ?: "") }.joinToString(" ")
            return when {
                // The first matching branch wins, so the order sets which cause is reported.
                chain.any { it is java.net.UnknownHostException } ->
                    "Die Serveradresse wurde nicht gefunden. Prüfe die Adresse und die Internetverbindung."
                types.contains("CLEARTEXT", ignoreCase = true) ->
                    "Unverschlüsselte Verbindungen (http://) sind auf diesem Gerät gesperrt. Nutze eine https://-Adresse."
                // The text match also catches certificate errors that are not SSLException
                // subclasses.
                chain.any { it is javax.net.ssl.SSLException } || types.contains("Certificate", ignoreCase = true) ->
                    "Sichere Verbindung fehlgeschlagen: Das Zertifikat des Servers wird nicht akzeptiert."
                chain.any { it is java.net.SocketTimeoutException } ->
                    "Der Server antwortet nicht (Zeitüberschreitung)."
                chain.any { it is java.net.ConnectException } ->
                    "Der Server ist unter dieser Adresse nicht erreichbar (Verbindung abgelehnt)."
                else -> "Keine Verbindung zum Server (${e.javaClass.simpleName}: ${e.message ?: ""})."
            }
        }
    }
}
