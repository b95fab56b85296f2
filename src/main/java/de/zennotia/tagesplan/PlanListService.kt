/*
 * Feeds the widget list one row per entry of the day that PlanWidgetProvider supplies.
 * onDataSetChanged caches the day and entries, and getViewAt renders rows from that cache, marking
 * finished entries and the next one against the clock at each render.
 */
package de.zennotia.tagesplan

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Supplies RemoteViews rows to the widget's ListView. Reads the day's entries
 *  from PlanWidgetProvider. */
class PlanListService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = Factory(applicationContext)

    private class Factory(private val ctx: Context) : RemoteViewsFactory {
        private var items: List<Entry> = emptyList()
        private var day = ""
        override fun onCreate() {}
        override fun onDestroy() {}
        override fun onDataSetChanged() { val (d, l) = PlanWidgetProvider.dayEntries(ctx); day = d; items = l }
        override fun getCount() = items.size
        override fun getLoadingView(): RemoteViews? = null
        override fun getViewTypeCount() = 1
        override fun getItemId(position: Int) = position.toLong()
        override fun hasStableIds() = false

        override fun getViewAt(position: Int): RemoteViews {
            val e = items[position]
            val v = RemoteViews(ctx.packageName, R.layout.widget_item)

            // Entries without an end show only the start.
            v.setTextViewText(R.id.time, if (e.end.isNotEmpty()) "${e.start}\n${e.end}" else e.start)
            v.setTextViewText(R.id.what, e.title)
            // Blank parts are dropped; when both are blank the line is hidden.
            val sub = listOf(e.place, e.note).filter { it.isNotBlank() }.joinToString(" · ")
            v.setTextViewText(R.id.where, sub)
            v.setViewVisibility(R.id.where, if (sub.isEmpty()) View.GONE else View.VISIBLE)

            // Up-next highlight + done fade, computed at render time. On a day
            // other than today the first row counts as next.
            val now = Date()
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).format(now)
            val hhmm = SimpleDateFormat("HH:mm", Locale.GERMANY).format(now)
            fun endOf(x: Entry) = x.end.ifEmpty { x.start }
            // Zero-padded HH:mm strings compare in time order: at 10:15, an entry ending 10:00 is
            // done and one ending 10:30 can be next.
            val done = day == today && endOf(e) < hhmm
            // If all of today's entries have ended, indexOfFirst gives -1 and no row is
            // highlighted.
            val nextIdx = if (day == today) items.indexOfFirst { endOf(it) >= hhmm } else 0
            v.setInt(R.id.row, "setBackgroundResource", if (position == nextIdx) R.drawable.row_next else 0)
            // Alpha fills the top byte of each ARGB color; 0x80 gives finished rows about half
            // opacity.
            val alpha = if (done) 0x80 else 0xFF
            v.setTextColor(R.id.what,  (alpha shl 24) or 0x2b2a26)
            v.setTextColor(R.id.time,  (alpha shl 24) or 0x6b665c)
            v.setTextColor(R.id.where, (alpha shl 24) or 0x6b665c)

            // An empty fill-in intent lets a row click use the list's pending intent template.
            v.setOnClickFillInIntent(R.id.row, Intent())
            return v
        }
    }
}
