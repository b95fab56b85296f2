/*
 * Robolectric tests of the home-screen widget. They cover PlanWidgetProvider's header, status and
 * refresh button as rendered through ShadowAppWidgetManager, the rows from PlanListService's view
 * factory, and the unique works plan-refresh (periodic) and plan-refresh-now (one-off). Signed-in
 * cases store credentials and run Refresh.run to completion with runBlocking. Store therefore
 * holds the Portal's plan before any widget is created.
 */
package de.zennotia.tagesplan

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class WidgetTest : Host() {
    private val mgr get() = shadowOf(AppWidgetManager.getInstance(ctx))
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun work(name: String) = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get()
    /**
     * The widget title is "Heute · " plus German short weekday and dd.MM of today.
     */
    private val label get() = "Heute · " + DateTimeFormatter.ofPattern("EE dd.MM.", Locale.GERMANY).format(today)

    private fun signedInWithPlan() {
        Store.saveCreds(ctx, EMAIL, PASSWORD)
        runBlocking { Refresh.run(ctx) }
    }

    @Test
    fun signedOutAsksToSignIn() {
        val widget = mgr.getViewFor(mgr.createWidget(PlanWidgetProvider::class.java, R.layout.widget))
        assertEquals(label, widget.text(R.id.title))
        assertEquals("Zum Anmelden tippen", widget.text(R.id.status))
        assertEquals("Nicht angemeldet", widget.text(R.id.empty))
        assertEquals(View.GONE, widget.findViewById<View>(R.id.refresh).visibility)
        // Signed out, no periodic refresh may be scheduled.
        assertTrue(work("plan-refresh").isEmpty())

        widget.findViewById<View>(R.id.header).performClick()
        // The header's click is recorded on the application's shadow, as the widget starts
        // activities from the application context.
        val opened = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, opened.component!!.className)
    }

    @Test
    fun signedInShowsTheDayAndSchedulesOnce() {
        signedInWithPlan()
        val widget = mgr.getViewFor(mgr.createWidget(PlanWidgetProvider::class.java, R.layout.widget))
        assertEquals(label, widget.text(R.id.title))
        assertTrue(widget.text(R.id.status), widget.text(R.id.status).matches(Regex("Stand \\d\\d:\\d\\d")))
        assertEquals(View.VISIBLE, widget.findViewById<View>(R.id.refresh).visibility)

        // Called again after the run; single proves the unique work is not duplicated.
        Refresh.schedule(ctx)
        val periodic = work("plan-refresh").single()
        assertEquals(30 * 60_000L, periodic.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(WorkInfo.State.ENQUEUED, periodic.state)
    }

    @Test
    fun rowsShowTimesHighlightTheNextAndFadeTheFinished() {
        signedInWithPlan()
        val id = mgr.createWidget(PlanWidgetProvider::class.java, R.layout.widget)
        // Builds the service and asks it for the row factory of this widget id, as the launcher
        // would.
        val rows = Robolectric.setupService(PlanListService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        rows.onDataSetChanged()
        // Only today's two entries count; tomorrow's is left out.
        assertEquals(2, rows.count)
        // apply inflates each RemoteViews into real views so their texts, colours and backgrounds
        // can be read.
        val (done, next) = (0..1).map { rows.getViewAt(it).apply(ctx, FrameLayout(ctx)) }
        fun View.res(d: Drawable?) = d?.let { shadowOf(it).createdFromResId } ?: 0
        // Top byte of the ARGB text colour: 0x80FFFFFF ushr 24 gives 0x80, half transparent.
        fun View.alpha(id: Int) = findViewById<TextView>(id).currentTextColor ushr 24

        // Host.start waits until 00:02 or later, so 00:00–00:01 has always ended and must be faded
        // with no background. It also never starts after 23:57, so 23:58 is always still ahead and
        // must be the highlighted next row.
        assertEquals("00:00\n00:01", done.text(R.id.time))
        assertEquals("Krankengymnastik", done.text(R.id.what))
        assertEquals("Raum 2 · Fr. Berger", done.text(R.id.where))
        assertEquals(0x80, done.alpha(R.id.what))
        assertEquals(0, done.res(done.background))

        assertEquals("Ergotherapie", next.text(R.id.what))
        // With no place and no therapist, the second line is hidden rather than left empty.
        assertEquals(View.GONE, next.findViewById<View>(R.id.where).visibility)
        assertEquals(0xFF, next.alpha(R.id.what))
        assertEquals(R.drawable.row_next, next.res(next.background))
    }

    @Test
    fun refreshButtonRunsTheWorkerWhenTheNetworkIsThere() {
        Store.saveCreds(ctx, EMAIL, PASSWORD)
        // Without VALIDATED and before any refresh, a signed-in widget shows "Keine Termine".
        network(validated = false)
        val id = mgr.createWidget(PlanWidgetProvider::class.java, R.layout.widget)
        val widget = mgr.getViewFor(id)
        assertEquals("Keine Termine", widget.text(R.id.empty))

        widget.findViewById<View>(R.id.refresh).performClick()
        waitFor { work("plan-refresh-now").isNotEmpty() }
        assertEquals("Lädt …", mgr.getViewFor(id).text(R.id.status))
        // Expected to stay enqueued while the network is unvalidated, and to run only after
        // network(validated = true) notifies the callbacks.
        assertEquals(WorkInfo.State.ENQUEUED, work("plan-refresh-now").single().state)

        network(validated = true)
        waitFor { work("plan-refresh-now").single().state == WorkInfo.State.SUCCEEDED }
        waitFor { mgr.getViewFor(id).text(R.id.status).startsWith("Stand ") }
        // The worker's stored plan must hold today's two entries.
        assertEquals(2, Plan.decode(Store.planJson(ctx)).count { it.date == today.toString() })
    }

    @Test
    fun workerGivesUpSignedOutAndRetriesWithoutThePortal() {
        Refresh.now(ctx)
        // Signed out, the one-off work must end FAILED rather than wait for another attempt.
        waitFor { work("plan-refresh-now").single().state == WorkInfo.State.FAILED }

        signedInWithPlan()
        val before = Store.planJson(ctx)
        portal.stop()
        Refresh.now(ctx)
        // With the server stopped, one attempt fails. The work is then expected back as ENQUEUED
        // for a retry, with an error stored and the earlier plan kept.
        waitFor { work("plan-refresh-now").single().runAttemptCount == 1 }
        waitFor { work("plan-refresh-now").single().state == WorkInfo.State.ENQUEUED }
        assertTrue(Store.error(ctx)!!.isNotEmpty())
        assertEquals(before, Store.planJson(ctx))
    }
}
