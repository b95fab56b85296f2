/*
 * Drives a home-screen widget that shows one day's appointments from the cached plan. render
 * builds the views for one widget id: a title for the chosen day, a status line built from the
 * stored credentials, error text and update time, a list filled by PlanListService, and tap
 * targets for refreshing and logging in. Tapping refresh sends ACTION_REFRESH back to this
 * provider, which stores a loading message, redraws and queues a one-off refresh. updateAll is the
 * redraw entry that Refresh calls once new data or an error has been stored.
 */
package de.zennotia.tagesplan

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PlanWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        ids.forEach { render(ctx, mgr, it) }
        // Periodic refresh is only scheduled once credentials exist; without them the widget just
        // keeps showing its login prompt.
        if (Store.creds(ctx) != null) Refresh.schedule(ctx)
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        super.onReceive(ctx, intent)
        if (intent.action == ACTION_REFRESH) {
            // The loading text goes into the error slot so the status line shows it at once; a
            // successful savePlan removes it again.
            Store.saveError(ctx, "Lädt …")
            updateAll(ctx)
            Refresh.now(ctx)
        }
    }

    companion object {
        const val ACTION_REFRESH = "de.zennotia.tagesplan.REFRESH"

        fun updateAll(ctx: Context) {
            val mgr = AppWidgetManager.getInstance(ctx)
            val ids = mgr.getAppWidgetIds(ComponentName(ctx, PlanWidgetProvider::class.java))
            ids.forEach { render(ctx, mgr, it) }
            // Besides rebuilding the header views, this makes the list adapter query its rows
            // again.
            mgr.notifyAppWidgetViewDataChanged(ids, R.id.list)
        }

        // Tag zum Anzeigen: heute, solange noch ein Termin heute offen ist,
        // danach der nächste Tag mit Terminen.
        fun shownDay(entries: List<Entry>): String {
            val now = Date()
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(now)
            val nowTime = SimpleDateFormat("HH:mm", Locale.GERMANY).format(now)
            // Times compare as zero-padded "HH:mm" strings, so string order matches clock order;
            // an entry without an end counts by its start.
            val todayHasOpen =
                entries.any { it.date == today && (it.end.ifEmpty { it.start }) >= nowTime }
            if (!todayHasOpen) {
                // "yyyy-MM-dd" strings sort in date order. Example: today is the 11th, it is
                // 18:30, today's last entry ended at 17:00, and entries exist on the 12th and
                // 14th, so the 12th is chosen. With no later date, today is returned even though
                // nothing is left open.
                val next = entries.filter { it.date > today }.minOfOrNull { it.date }
                if (next != null) return next
            }
            return today
        }

        fun dayEntries(ctx: Context): Pair<String, List<Entry>> {
            val entries = Plan.decode(Store.planJson(ctx))
            val day = shownDay(entries)
            // Sorting by the start string puts the day's entries in time order.
            return day to entries.filter { it.date == day }.sortedBy { it.start }
        }

        private fun dayLabel(day: String): String {
            // A day that fails to parse is shown as its raw string.
            val date = runCatching {
                SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).parse(day)
            }.getOrNull() ?: return day
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(Date())
            val prefix = if (day == today) "Heute · " else ""
            // Only the current date gets the "Heute · " prefix; later days show the short weekday
            // and day.month.
            return prefix + SimpleDateFormat("EE dd.MM.", Locale.GERMANY).format(date)
        }

        private fun render(ctx: Context, mgr: AppWidgetManager, id: Int) {
            val v = RemoteViews(ctx.packageName, R.layout.widget)
            val (day, entries) = dayEntries(ctx)
            v.setTextViewText(R.id.title, dayLabel(day))

            val err = Store.error(ctx)
            val at = Store.updatedAt(ctx)
            // Missing credentials win over everything, then any stored error (including the
            // loading text), then the last update time; with none of these the line stays blank.
            val status = when {
                Store.creds(ctx) == null -> "Zum Anmelden tippen"
                err != null -> err
                at > 0 -> "Stand " +
                    SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(at))
                else -> ""
            }
            v.setTextViewText(R.id.status, status)

            val svc = Intent(ctx, PlanListService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                // Putting the intent's own URI form into its data makes each widget id's intent
                // distinct under intent equality, so widgets don't share one list adapter.
                data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
            }
            v.setRemoteAdapter(R.id.list, svc)
            v.setEmptyView(R.id.list, R.id.empty)
            // This text only shows while the list has no rows; it tells a logged-out state apart
            // from a day without appointments.
            v.setTextViewText(
                R.id.empty,
                when {
                    Store.creds(ctx) == null -> "Nicht angemeldet"
                    entries.isEmpty() -> "Keine Termine"
                    else -> ""
                }
            )

            // The refresh tap returns to this provider's onReceive as ACTION_REFRESH.
            v.setOnClickPendingIntent(
                R.id.refresh,
                PendingIntent.getBroadcast(
                    ctx, 0,
                    Intent(ctx, PlanWidgetProvider::class.java).setAction(ACTION_REFRESH),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )

            val open = PendingIntent.getActivity(
                ctx, 1, Intent(ctx, LoginActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            v.setOnClickPendingIntent(R.id.header, open)
            v.setOnClickPendingIntent(R.id.empty, open)
            // Template für Klicks auf Listeneinträge.
            v.setPendingIntentTemplate(R.id.list, open)

            // Hidden without credentials, since a refresh would only fail with LoginException.
            v.setViewVisibility(R.id.refresh, if (Store.creds(ctx) == null) View.GONE else View.VISIBLE)
            mgr.updateAppWidget(id, v)
        }
    }
}
