/*
 * Logs in to the portal and fetches the plan page as Inertia JSON, with all session state held in
 * one instance. login must run first: it clears cookies, bootstraps a fresh XSRF cookie and asset
 * version, then posts credentials; fetchPlanPage reuses the cookies the jar collected. Failures
 * surface as LoginException with a German user-facing message.
 */
package de.zennotia.tagesplan

import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Stateful client that mimics an Inertia.js page visit over the login's
// session cookie.
class PlanClient {
    private val base = System.getProperty("tagesplan.portal") ?: "https://meinbereich.dbkg.de"
    /**
     * Keyed only by name, so a same-named cookie replaces the earlier one; loadForRequest sends
     * all of them on every request.
     */
    private val cookies = mutableMapOf<String, Cookie>()
    private var inertiaVersion = ""

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .cookieJar(object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                cookies.forEach { this@PlanClient.cookies[it.name] = it }
            }
            override fun loadForRequest(url: HttpUrl) = cookies.values.toList()
        })
        .build()

    /**
     * The cookie holds the token URL-encoded, so it is decoded before going into the header; with
     * no cookie the header value is empty.
     */
    private fun xsrf(): String =
        cookies["XSRF-TOKEN"]?.value?.let { URLDecoder.decode(it, "UTF-8") } ?: ""

    /**
     * These headers ask for Inertia page JSON instead of HTML; the version and token are read when
     * this builder step runs.
     */
    private fun Request.Builder.inertia(): Request.Builder = this
        .header("User-Agent", "Mozilla/5.0 (Linux; Android) Tagesplan")
        .header("Accept", "text/html, application/xhtml+xml")
        .header("X-Requested-With", "XMLHttpRequest")
        .header("X-Inertia", "true")
        .header("X-Inertia-Version", inertiaVersion)
        .header("X-XSRF-TOKEN", xsrf())

    /** GET / to (re)obtain the XSRF cookie + Inertia asset version. */
    private fun bootstrap() {
        val req = Request.Builder().url("$base/")
            .header("User-Agent", "Mozilla/5.0 (Linux; Android) Tagesplan").build()
        http.newCall(req).execute().use { r ->
            val html = r.body?.string() ?: ""
            // Takes the embedded page JSON up to the first closing script tag; without a match the
            // previous version stays.
            val m = Regex("""data-page="app" type="application/json">(.*?)</script>""",
                RegexOption.DOT_MATCHES_ALL).find(html)
            if (m != null) inertiaVersion = JSONObject(m.groupValues[1]).optString("version")
        }
    }

    /** Authenticate. Throws [LoginException] with a human message on failure. */
    fun login(email: String, password: String) {
        cookies.clear() // ensure a fresh session
        bootstrap()
        val body = JSONObject()
            .put("username", email).put("password", password)
            .toString().toRequestBody("application/json".toMediaType())
        val req = Request.Builder().url("$base/").post(body).inertia().build()
        http.newCall(req).execute().use { r ->
            val text = r.body?.string() ?: ""
            // Checked first because a rate-limit body need not be JSON.
            if (r.code == 429) throw LoginException("Zu viele Versuche. Bitte später erneut.")
            // A non-JSON body leaves page null, so only the status checks below can still fail.
            val page = runCatching { JSONObject(text) }.getOrNull()
            val errors = page?.optJSONObject("props")?.optJSONObject("errors")
            if (errors != null && errors.length() > 0) {
                // Only the first validation error is shown.
                val key = errors.keys().next()
                throw LoginException(errors.optString(key, "Anmeldung fehlgeschlagen"))
            }
            // Getting the login component back means the credentials were refused.
            if (page?.optString("component") == "Auth/Login")
                throw LoginException("Anmeldung fehlgeschlagen")
            // Besides 2xx, a 409 status also counts as success.
            if (!r.isSuccessful && r.code != 409)
                throw LoginException("Server-Fehler ${r.code}")
        }
    }

    /** Fetch the plan page and return the decoded page object. */
    fun fetchPlanPage(): JSONObject {
        val req = Request.Builder().url("$base/mein-therapieplan").inertia().build()
        http.newCall(req).execute().use { r ->
            val text = r.body?.string() ?: ""
            // A non-JSON body on success makes the JSONObject constructor throw its own exception
            // instead.
            if (!r.isSuccessful) throw LoginException("Plan nicht ladbar (${r.code})")
            val page = JSONObject(text)
            // If the session is dead we get the login component back instead.
            if (page.optString("component") == "Auth/Login")
                throw LoginException("Sitzung abgelaufen")
            return page
        }
    }
}
