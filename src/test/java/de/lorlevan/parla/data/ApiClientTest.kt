/*
 * Checks how ApiClient maps failures. A local JDK HttpServer answers 502 with a body that is not
 * JSON, and a host under the reserved .invalid domain cannot resolve.
 */
package de.lorlevan.parla.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class ApiClientTest {
    @Test
    fun errorWithoutJsonGivesHttpStatusCode() = runBlocking {
        // Port 0 picks a free port. The handler declares 4 bytes and writes exactly the 4 bytes of
        // "oops".
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { ex -> ex.sendResponseHeaders(502, 4); ex.responseBody.use { it.write("oops".toByteArray()) } }
        http.start()
        try {
            ApiClient({ "http://127.0.0.1:${http.address.port}/" }, { "t" }).me()
            fail()
        } catch (e: ApiException) {
            // Without a JSON error body, the code falls back to "http_" plus the status, and the
            // message names the status.
            assertEquals(Triple(502, "http_502", "Serverfehler (502)."), Triple(e.status, e.code, e.message))
        } finally {
            http.stop(0)
        }
    }

    @Test
    fun unknownHostIsOffline() = runBlocking {
        try {
            ApiClient({ "http://parla.invalid" }, { null }).courseList(null)
            fail()
        } catch (e: OfflineException) {
            assertEquals("Die Serveradresse wurde nicht gefunden. Prüfe die Adresse und die Internetverbindung.", e.reason)
        }
    }
}
