/*
 * Base class for the Robolectric tests, setting up a device-like environment for each test. Before
 * each test it waits until the clock is clear of midnight and installs the in-memory
 * AndroidKeyStore provider. It then reports a validated internet network, starts androidx.startup,
 * writes the account data file and starts a local Portal HTTP server on it. After the test it
 * stops the server, deletes the file and nulls static singletons, so the next test builds them
 * again. Subclasses drive the app with launch, signIn and waitFor, and change the server's data
 * with plan or the connectivity with network.
 */
package de.zennotia.tagesplan

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import de.zennotia.tagesplan.stubs.AndroidKeyStore
import de.zennotia.tagesplan.stubs.Portal
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The only account that plan writes; the Portal compares the password as an exact string, so the
 * space in PASSWORD must reach it unchanged.
 */
const val EMAIL = "anna@example.org"
const val PASSWORD = "geheim 123"

/**
 * The host's part, as a device does it: its key store, the app's start (androidx.startup's
 * provider, which initialises WorkManager), a network, and the stand-in portal, where PlanClient
 * is pointed, with a plan for today.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Host {
    /**
     * A getter, not a field, so every access returns the application Robolectric created for the
     * current test.
     */
    val ctx: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Captured once when the test instance is built; the entries and the tests' expected headings
     * and labels all use this date.
     */
    val today: LocalDate = LocalDate.now()
    /**
     * JUnit builds one instance per test method, so each test gets its own file, and stop deletes
     * it.
     */
    val data: File = File.createTempFile("accounts", ".json")
    lateinit var portal: Portal

    @Before
    fun start() {
        // Today's appointments lie at 00:00 and 23:58: the minutes around midnight are waited out.
        while (LocalTime.now() !in LocalTime.of(0, 2)..LocalTime.of(23, 57)) Thread.sleep(1000)
        // install clears the key map, so no key made in an earlier test is found again.
        AndroidKeyStore.install()
        network(validated = true)
        // Creating this provider runs the app's startup initialisers, which include WorkManager,
        // so it must come before any WorkManager.getInstance in the tests.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // There are two entries for today: the first has place, therapist and sex, the second only
        // a title. The entry for tomorrow lets tests check that only today's day is shown.
        plan(
            entry(today, "00:00", "00:01", "Krankengymnastik", "Raum 2", "Berger", "W"),
            entry(today, "23:58", "23:59", "Ergotherapie"),
            entry(today.plusDays(1), "10:00", "10:30", "Massage"),
        )
        // Port 0 makes the OS choose a free port, and url reports it; the server reads data on
        // every request, so writing before or after this line makes no difference.
        portal = Portal(data)
        System.setProperty("tagesplan.portal", portal.url)
    }

    @After
    fun stop() {
        // A delay of 0 stops the server at once, so later requests in the next test cannot reach
        // it.
        portal.stop()
        data.delete()
        // WorkManager and androidx.startup would outlive this test's application in their statics.
        listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
            AppInitializer::class.java to "sInstance")
            .forEach { (c, f) -> c.getDeclaredField(f).apply { isAccessible = true }.set(null, null) }
    }

    /**
     * Gives the active network INTERNET and, when validated is true, VALIDATED. It also calls
     * every registered network callback directly, so code that listens for connectivity sees the
     * change.
     */
    fun network(validated: Boolean) {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The `!!` relies on the shadow ConnectivityManager having an active network.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    /**
     * Builds one appointment with the portal's field names. startDate is the day at midnight, for
     * example 2026-12-17T00:00:00. A null therapist is stored as JSON null, while a null sex
     * removes the key, because JSONObject.put with null removes it.
     */
    fun entry(
        day: LocalDate, start: String, end: String, title: String,
        place: String = "", therapist: String? = null, sex: String? = null,
    ): JSONObject = JSONObject().put("bezeichnung", title).put("startDate", "${day}T00:00:00")
        .put("startTime", start).put("endTime", end).put("ohneZeit", false).put("ort", place)
        .put("behandlerNachname", therapist ?: JSONObject.NULL).put("behandlerGeschlecht", sex)

    /** Writes the stand-in portal's data: one account with these appointments. */
    fun plan(vararg entries: JSONObject) {
        val byDay = JSONObject()
        // Groups entries by the first ten characters of startDate, so "2026-12-17T00:00:00" goes
        // under "2026-12-17". With no entries the result is an empty entries object.
        entries.groupBy { it.getString("startDate").take(10) }.forEach { (d, l) -> byDay.put(d, JSONArray(l)) }
        val account = JSONObject().put("email", EMAIL).put("password", PASSWORD)
            .put("props", JSONObject().put("entries", byDay))
        // Overwrites the whole file; since the Portal rereads it per request, a later plan call
        // changes what the next request returns.
        data.writeText(JSONArray().put(account).toString())
    }

    /** Lets the main looper and the app's background work run until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        // Ten-second deadline measured in wall-clock time, since background work runs on real
        // threads.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // idle only runs what is queued on the main looper; the sleep below gives worker
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /**
     * Uses the launcher intent of the package, as a home screen would; setup runs create, start,
     * resume and makes the activity visible.
     */
    fun launch(): LoginActivity = Robolectric.buildActivity(
        LoginActivity::class.java, ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
    ).setup().get()

    fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Types the credentials into the form and taps login, until the answer shows. */
    fun LoginActivity.signIn(email: String, password: String) {
        findViewById<TextView>(R.id.email).text = email
        findViewById<TextView>(R.id.password).text = password
        findViewById<TextView>(R.id.login).performClick()
        // Returns as soon as the status differs from the in-progress text, including when it never
        // showed it, as with a locally rejected empty field.
        waitFor { text(R.id.status) != "Melde an …" }
    }
}
