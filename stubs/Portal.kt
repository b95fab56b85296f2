// Stand-in for the therapy-plan portal, an Inertia.js site, written from PlanClient's calls. It
// serves 127.0.0.1 only. The accounts come from a JSON data file, read anew on every request:
//   [{"email": "…", "password": "…", "props": {the props of that account's plan page}}]
// GET / gives the Inertia page in HTML with the XSRF-TOKEN and session cookies; POST / signs the
// session in (JSON username and password, the X-XSRF-TOKEN header matching the session's token);
// GET /mein-therapieplan gives the account's plan page, or the login page to a session not signed
// in. Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test
//   -Dexec.mainClass=de.zennotia.tagesplan.stubs.PortalKt -Dexec.args="PORT DATA-FILE"
package de.zennotia.tagesplan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class Portal(private val data: File, port: Int = 0) {
    private class Session(val token: String) { var email: String? = null }

    private val version = "stand-in-1"
    private val random = SecureRandom()
    private val sessions = HashMap<String, Session>()
    private val failures = HashMap<String, Int>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun secret() = Base64.getEncoder().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun handle(ex: HttpExchange) {
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .associate { it.trim().substringBefore("=") to it.substringAfter("=") }
        val id = cookies["portal_session"]?.takeIf { it in sessions } ?: secret().also {
            sessions[it] = Session(secret())
            ex.responseHeaders.add("Set-Cookie", "portal_session=$it; Path=/; HttpOnly")
        }
        val session = sessions.getValue(id)
        ex.responseHeaders.add("Set-Cookie", "XSRF-TOKEN=${URLEncoder.encode(session.token, "UTF-8")}; Path=/")
        // Only X-Inertia is read here; the X-Inertia-Version header is never compared with
        // version. An Inertia server answers an Inertia GET carrying a different version with 409
        // and an X-Inertia-Location header.
        val inertia = ex.requestHeaders.getFirst("X-Inertia") == "true"

        when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /" -> login(ex, inertia)
            "POST /" -> {
                if (ex.requestHeaders.getFirst("X-XSRF-TOKEN") != session.token)
                    return ex.sendResponseHeaders(419, -1)
                val form = JSONObject(ex.requestBody.readBytes().decodeToString())
                val email = form.optString("username")
                if (failures.getOrDefault(email, 0) >= 5) return ex.sendResponseHeaders(429, -1)
                if (account(email)?.optString("password") != form.optString("password")) {
                    failures[email] = failures.getOrDefault(email, 0) + 1
                    val errors = JSONObject().put("username", "Diese Zugangsdaten sind uns nicht bekannt.")
                    return login(ex, inertia, errors)
                }
                failures.remove(email)
                session.email = email
                ex.responseHeaders.add("Location", "/mein-therapieplan")
                ex.sendResponseHeaders(303, -1)
            }
            "GET /mein-therapieplan" -> {
                val props = session.email?.let(::account)?.optJSONObject("props")
                if (props == null) login(ex, inertia)
                else page(ex, inertia, "Therapieplan/Index", props)
            }
            else -> ex.sendResponseHeaders(404, -1)
        }
    }

    private fun account(email: String): JSONObject? {
        val all = JSONArray(data.readText())
        return (0 until all.length()).map(all::getJSONObject).firstOrNull { it.optString("email") == email }
    }

    private fun login(ex: HttpExchange, inertia: Boolean, errors: JSONObject = JSONObject()) =
        page(ex, inertia, "Auth/Login", JSONObject().put("errors", errors))

    private fun page(ex: HttpExchange, inertia: Boolean, component: String, props: JSONObject) {
        val page = JSONObject().put("component", component).put("props", props)
            .put("url", ex.requestURI.path).put("version", version).toString()
        val body = if (inertia) page
        else """<!DOCTYPE html><html><body><script data-page="app" type="application/json">$page</script></body></html>"""
        ex.responseHeaders.add("Content-Type", if (inertia) "application/json" else "text/html; charset=UTF-8")
        if (inertia) ex.responseHeaders.add("X-Inertia", "true")
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val portal = Portal(File(args[1]), args[0].toInt())
    println("Stand-in portal on ${portal.url}; point the app at it with -Dtagesplan.portal=${portal.url}")
}
