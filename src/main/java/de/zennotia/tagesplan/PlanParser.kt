/*
 * Turns a page JSON object into a list of Entry values sorted by date and then start time. parse
 * first tries parseKnown, which reads the fixed layout under props.entries, and only if that
 * object is missing falls back to walk. walk scans the tree recursively and uses toEntry and str
 * to spot appointments by field names. Both paths normalise times to HH:mm and dates to yyyy-MM-dd
 * through time and date. walk passes dates down to nested objects, and only the fallback path
 * removes duplicates.
 */
package de.zennotia.tagesplan

import org.json.JSONArray
import org.json.JSONObject

/**
 * Zieht Termine aus dem JSON-Seitenobjekt.
 *
 * Zwei Wege, in dieser Reihenfolge:
 *  1. Bekannte Struktur: `props.entries` mit Listen von Terminen je Map-Key.
 *  2. Generisch: rekursiver Durchlauf über alle Objekte, Felder werden über
 *     Schlüsselnamen (Start, Titel, Datum, Ort, Hinweis) erkannt.
 */
object PlanParser {

    /**
     * The lookbehind stops the hour from following another digit, so "112:30" yields nothing,
     * while "9:05" captures hour 9 and minutes 05.
     */
    private val timeRe = Regex("(?<!\\d)(\\d{1,2}):(\\d{2})")
    private val dateRe = Regex("(\\d{4})-(\\d{2})-(\\d{2})")
    private val deDateRe = Regex("(\\d{2})\\.(\\d{2})\\.(\\d{4})")

    /**
     * Key order decides precedence, because str returns the first listed key that has a usable
     * value, so "start" beats "time".
     */
    private val startKeys = listOf(
        "start", "beginn", "begin", "von", "start_at", "starts_at", "start_time",
        "uhrzeit_von", "zeit_von", "datum_von", "time", "uhrzeit", "zeit"
    )
    private val endKeys = listOf(
        "end", "ende", "bis", "end_at", "ends_at", "end_time", "uhrzeit_bis", "zeit_bis", "datum_bis"
    )
    private val dateKeys = listOf("date", "datum", "day", "tag")
    private val titleKeys = listOf(
        "title", "titel", "name", "bezeichnung", "therapie", "leistung", "kurzbezeichnung", "text", "label"
    )
    private val placeKeys = listOf("place", "location", "ort", "raum", "room", "treffpunkt", "gebaeude")
    private val noteKeys = listOf("therapeut", "therapist", "mitarbeiter", "note", "hinweis", "bemerkung", "info")

    fun parse(page: JSONObject): List<Entry> {
        // A present but empty props.entries returns an empty list, and the generic scan is then
        // skipped.
        parseKnown(page)?.let { return it }
        val out = ArrayList<Entry>()
        walk(page.optJSONObject("props") ?: page, null, out)
        // Plain string ordering works only because dates are yyyy-MM-dd and times are zero-padded;
        // entries with an empty start sort first within their day.
        return out.distinct().sortedWith(compareBy({ it.date }, { it.start }))
    }

    private fun parseKnown(page: JSONObject): List<Entry>? {
        val entries = page
            .optJSONObject("props")?.optJSONObject("entries") ?: return null
        val out = ArrayList<Entry>()
        entries.keys().forEach { key ->
            val arr = entries.optJSONArray(key) ?: return@forEach
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // optString gives "" for a missing key, and the literal text "null" is treated as
                // absent too, so the item is skipped.
                val bezeichnung = o.optString("bezeichnung").takeIf {
                    it.isNotBlank() && it != "null"
                } ?: continue
                // Map-Key als Datum, falls startDate kein Datum enthält
                val d = date(o.optString("startDate")) ?: date(key) ?: continue
                val noTime = o.optBoolean("ohneZeit", false)
                val therapist = o.optString("behandlerNachname")
                    .takeIf { it.isNotBlank() && it != "null" }
                // "W" with Meyer becomes "Fr. Meyer"; any other or missing gender value leaves the
                // bare surname.
                val titlePrefix = if (therapist != null) when (o.optString("behandlerGeschlecht")) {
                    "W" -> "Fr. $therapist"
                    "M" -> "Hr. $therapist"
                    else -> therapist
                } else null
                val beschreibung = o.optString("terminBeschreibung")
                    .takeIf { it.isNotBlank() && it != "null" }
                // ohneZeit = Termin ohne Uhrzeit, die Zeitfelder bleiben leer.
                val start = if (noTime) "" else time(o.optString("startTime")) ?: ""
                val end = if (noTime) "" else time(o.optString("endTime")) ?: ""
                out.add(
                    Entry(
                        date = d,
                        start = start,
                        end = end,
                        title = bezeichnung.trim().trimEnd(','),
                        place = o.optString("ort")
                            .takeIf { it != "null" }?.trim().orEmpty(),
                        note = listOfNotNull(titlePrefix, beschreibung)
                            .joinToString(" · "),
                    )
                )
            }
        }
        return out.sortedWith(compareBy({ it.date }, { it.start }))
    }

    // Ein Objekt, das selbst ein Termin ist, wird nicht weiter durchsucht; ein Datum
    // aus Feldern oder Schlüsselnamen wird an die Kinder vererbt.
    private fun walk(node: Any?, inheritedDate: String?, out: MutableList<Entry>) {
        when (node) {
            is JSONObject -> {
                // The object's own date field overrides the date inherited from its parent.
                val ownDate = findDate(node) ?: inheritedDate
                toEntry(node, ownDate)?.let {
                    out.add(it)
                    // Returning here means fields nested inside a recognised appointment are never
                    // scanned.
                    return
                }
                node.keys().forEach { k ->
                    walk(node.opt(k), date(k) ?: ownDate, out)
                }
            }
            is JSONArray -> for (i in 0 until node.length()) {
                walk(node.opt(i), inheritedDate, out)
            }
        }
    }

    // Erster nicht leerer Wert zu einem der Schlüssel (Groß-/Kleinschreibung egal).
    private fun str(o: JSONObject, keys: List<String>): String? {
        for (k in keys) {
            // Takes the first object key equal to the wanted name, ignoring case.
            val match = o.keys().asSequence().firstOrNull { it.equals(k, ignoreCase = true) } ?: continue
            when (val v = o.opt(match)) {
                is String -> if (v.isNotBlank()) return v.trim()
                is JSONObject -> str(v, titleKeys + listOf("value"))?.let { return it }
                is Number -> return v.toString()
            }
        }
        return null
    }

    private fun time(s: String): String? {
        val m = timeRe.find(s.replace('T', ' ')) ?: return null
        // For example, "9:05" becomes "09:05".
        return "%02d:%s".format(m.groupValues[1].toInt(), m.groupValues[2])
    }

    private fun date(s: String): String? {
        dateRe.find(s)?.let { return it.value }
        deDateRe.find(s)?.let {
            // For example, "06.05.2024" becomes "2024-05-06".
            val (d, mo, y) = it.destructured
            return "$y-$mo-$d"
        }
        return null
    }

    private fun findDate(o: JSONObject): String? = str(o, dateKeys)?.let { date(it) }

    private fun toEntry(o: JSONObject, inheritedDate: String?): Entry? {
        val startRaw = str(o, startKeys) ?: return null
        val start = time(startRaw) ?: return null
        val title = str(o, titleKeys) ?: return null
        val endRaw = str(o, endKeys)
        // The day comes from the start value first, then from the object's date fields, then from
        // the inherited date; without any of these the object is not an entry.
        val day = date(startRaw) ?: findDate(o) ?: inheritedDate ?: return null
        val end = endRaw?.let { time(it) } ?: ""
        return Entry(day, start, end, title, str(o, placeKeys) ?: "", str(o, noteKeys) ?: "")
    }
}
