/*
 * Robolectric tests of LoginActivity, run against the Host setup and the local Portal. Each test
 * launches the activity and drives its views by id. It then checks the texts shown, what Store
 * keeps, the unique work plan-refresh, and intents the activity starts. Sign-in goes through
 * Host.signIn, which waits for the result; other buttons are clicked directly and checked at once
 * or through waitFor.
 */
package de.zennotia.tagesplan

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.work.WorkManager
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : Host() {
    /**
     * German long weekday plus day and month, for example 2026-12-17 gives "Donnerstag, 17.12.";
     * it must match the activity's heading exactly.
     */
    private fun heading(day: LocalDate) =
        DateTimeFormatter.ofPattern("EEEE, dd.MM.", Locale.GERMANY).format(day)

    @Test
    fun signInShowsTheDayAndSchedulesTheRefresh() {
        val a = launch()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.form).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.account).visibility)

        // Spaces around the email are expected to be trimmed: who must show EMAIL alone.
        a.signIn(" $EMAIL ", PASSWORD)

        assertEquals(View.GONE, a.findViewById<View>(R.id.form).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.account).visibility)
        assertEquals(EMAIL, a.text(R.id.who))
        assertEquals("", a.text(R.id.status))
        // Expected layout is the heading and a blank line, then each of today's entries as
        // "start–end  title". A second line indented six spaces holds place and "Fr. " + surname
        // for sex W. Tomorrow's Massage must not appear.
        assertEquals(
            heading(today) + "\n\n00:00–00:01  Krankengymnastik\n      Raum 2 · Fr. Berger" +
                "\n\n23:58–23:59  Ergotherapie",
            a.text(R.id.plan)
        )
        // The password field is expected to be emptied once sign-in succeeds.
        assertEquals("", a.text(R.id.password))
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("plan-refresh").get().single()
        // single fails if the periodic work was enqueued more than once; the period must be 30
        // minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(30), work.periodicityInfo!!.repeatIntervalMillis)
    }

    @Test
    fun signInMistakesLeaveNothingStored() {
        val a = launch()
        a.signIn(EMAIL, "")
        assertEquals("E-Mail und Passwort eingeben", a.text(R.id.status))

        // The Portal answers a wrong password with its login page carrying errors.username, and
        // that text is expected as the status.
        a.signIn(EMAIL, "falsch")
        assertEquals("Diese Zugangsdaten sind uns nicht bekannt.", a.text(R.id.status))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.form).visibility)
        assertNull(Store.creds(ctx))

        // Failures per email reach 1 + 4 = 5. The sixth request hits the Portal's `>= 5` check and
        // gets 429 before the password is compared, so even the right one is refused.
        repeat(4) { a.signIn(EMAIL, "falsch") }
        a.signIn(EMAIL, PASSWORD)
        assertEquals("Zu viele Versuche. Bitte später erneut.", a.text(R.id.status))

        // With the server stopped, the connection itself fails, which must give a status starting
        // "Netzwerkfehler: " and still store nothing.
        portal.stop()
        a.signIn(EMAIL, PASSWORD)
        assertTrue(a.text(R.id.status), a.text(R.id.status).startsWith("Netzwerkfehler: "))
        assertNull(Store.creds(ctx))
    }

    @Test
    fun refreshShowsTheNewPlan() {
        // Stored credentials make the activity open signed in, without the form.
        Store.saveCreds(ctx, EMAIL, PASSWORD)
        // An account with no appointments at all is expected to show "Keine Termine – " and
        // today's heading.
        plan()
        val a = launch()
        assertEquals(EMAIL, a.text(R.id.who))
        assertEquals("Keine Termine – " + heading(today), a.text(R.id.plan))

        // The only entry is two days ahead, with hour "8:05" and an empty end. It is expected
        // under that day's heading as "08:05  Ergometer", with no end time and "Hr. " for sex M.
        plan(entry(today.plusDays(2), "8:05", "", "Ergometer", "", "Kurz", "M"))
        a.findViewById<View>(R.id.refresh).performClick()
        // Checked before any looper idle, so this is the text set synchronously by the click.
        assertEquals("Lädt …", a.text(R.id.status))
        waitFor { a.text(R.id.plan) != "Keine Termine – " + heading(today) }
        assertEquals(heading(today.plusDays(2)) + "\n\n08:05  Ergometer\n      Hr. Kurz", a.text(R.id.plan))
        assertEquals("", a.text(R.id.status))
    }

    @Test
    fun pinAsksTheLauncherOrShowsTheHint() {
        val a = launch()
        // When the launcher supports pin requests, no hint is shown; otherwise the status explains
        // how to add the widget by hand.
        shadowOf(AppWidgetManager.getInstance(ctx)).setRequestPinAppWidgetSupported(true)
        a.findViewById<View>(R.id.pin).performClick()
        assertEquals("", a.text(R.id.status))

        shadowOf(AppWidgetManager.getInstance(ctx)).setRequestPinAppWidgetSupported(false)
        a.findViewById<View>(R.id.pin).performClick()
        assertEquals("Startbildschirm lange drücken → Widgets → Tagesplan", a.text(R.id.status))
    }

    @Test
    fun signOutClearsEverything() {
        val a = launch()
        a.signIn(EMAIL, PASSWORD)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.account).visibility)
        val mgr = shadowOf(AppWidgetManager.getInstance(ctx))
        // The widget is created while signed in, so the check below shows that signing out also
        // redraws existing widgets.
        val widget = mgr.getViewFor(mgr.createWidget(PlanWidgetProvider::class.java, R.layout.widget))

        a.findViewById<View>(R.id.logout).performClick()

        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.form).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.account).visibility)
        assertNull(Store.creds(ctx))
        assertNull(Store.planJson(ctx))
        assertEquals("Zum Anmelden tippen", widget.findViewById<TextView>(R.id.status).text)
    }

    @Test
    fun portalOpensThePlanPageInTheBrowser() {
        val a = launch()
        a.findViewById<View>(R.id.portal).performClick()
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The address is fixed and does not follow the tagesplan.portal property the local server
        // sets.
        assertEquals("https://meinbereich.dbkg.de/mein-therapieplan", intent.dataString)
    }

    @Test
    fun credentialsAreStoredEncryptedAndThePlanPlain() {
        Store.saveCreds(ctx, EMAIL, PASSWORD)
        assertEquals(EMAIL to PASSWORD, Store.creds(ctx))
        // Mode 0 is MODE_PRIVATE; this reads the raw file behind the encrypted preferences.
        val raw = ctx.getSharedPreferences("creds", 0).all
        assertTrue(raw.isNotEmpty())
        // The file must hold entries, but neither the plain key names nor the plain email or
        // password as values.
        assertTrue(raw.toString(), raw.none { (k, v) -> k in setOf("email", "password") || v == PASSWORD || v == EMAIL })

        Store.savePlan(ctx, "[]")
        // The plan, unlike the credentials, is expected verbatim under plan/json.
        assertEquals("[]", ctx.getSharedPreferences("plan", 0).getString("json", null))
    }
}
