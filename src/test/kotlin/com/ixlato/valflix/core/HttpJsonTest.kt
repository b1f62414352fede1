/*
 * Exercises the Http helper against an in-process JDK HttpServer, and the JSON helpers on fixed
 * strings. The server echoes the method, Content-Type, the X-T header and the body, joined by
 * pipes, so each assertion reads back exactly what the client sent; a header that was not sent
 * echoes as the text null. The second test checks that failures come back as a result with code -1
 * and an empty body rather than as an exception, and that obj, arr and str return null on input
 * they cannot use.
 */
package com.ixlato.valflix.core

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.InetSocketAddress

class HttpJsonTest {
    @Test fun `Http sends each method with headers and body`() {
        // Port 0 lets the OS pick a free port, which is read back through srv.address.port when
        // building the base URL.
        val srv = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        srv.createContext("/") { ex ->
            val b = listOf(ex.requestMethod, ex.requestHeaders.getFirst("Content-Type"), ex.requestHeaders.getFirst("X-T"),
                ex.requestBody.readBytes().decodeToString()).joinToString("|").toByteArray()
            // Only the /gone path answers 404, to show that a non-2xx response still returns its
            // body, with ok false.
            ex.sendResponseHeaders(if (ex.requestURI.path == "/gone") 404 else 200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        srv.start()
        val u = "http://127.0.0.1:${srv.address.port}"
        // The server is stopped in finally, so a failing assertion does not leave it bound to its
        // port.
        try { runBlocking {
            val gone = Http.get("$u/gone", mapOf("X-T" to "1"), 5)
            assertEquals(404 to "GET|null|1|", gone.code to gone.body)
            assertFalse(gone.ok)
            // Repeated keys are kept in order, and the brackets are percent-encoded, so id[] goes
            // out as id%5B%5D.
            assertEquals("POST|application/x-www-form-urlencoded|null|id%5B%5D=a&id%5B%5D=b",
                Http.postForm(u, listOf("id[]" to "a", "id[]" to "b")).body)
            assertEquals("POST|application/json; charset=utf-8|2|{}", Http.postJson(u, "{}", mapOf("X-T" to "2"), timeoutSec = 5).body)
            assertEquals("DELETE|null|null|", Http.delete(u).body)
        } } finally { srv.stop(0) }
    }

    @Test fun `Http never throws and JSON readers give null on bad input`() = runBlocking {
        // Both a malformed URL and a request that cannot get an answer are expected to give code
        // -1 with an empty body.
        listOf(Http.get("not a url"), Http.postJson("http://127.0.0.1:1/x", "{}"))
            .forEach { assertEquals(-1 to "", it.code to it.body) }
        assertNull(HttpResult(200, "<html>").obj())
        assertNull(HttpResult(200, "<html>").arr())
        // obj() only accepts a JSON object, so a body that parses as an array still gives null;
        // arr() is the counterpart for arrays.
        assertNull(HttpResult(200, "[1]").obj())
        assertEquals(1, HttpResult(200, "[{}]").arr()!!.length())
        val o = JSONObject("""{"n":null,"b":"  ","i":5,"s":"x"}""")
        // str treats a missing key, a JSON null and a blank string alike, returning null for each,
        // and turns the number 5 into the string "5".
        assertEquals(listOf(null, null, null, "5", "x"), listOf("missing", "n", "b", "i", "s").map { o.str(it) })
        // The same lookup is also available as a top-level function taking the object as its first
        // argument.
        assertEquals("5", str(o, "i"))
    }
}
