package de.zennotia.tagesplan

import org.json.JSONArray
import org.json.JSONObject

/** Wire format for the entry list: encode and decode must stay symmetric. */
object Plan {
    fun encode(list: List<Entry>): String = JSONArray().also { a -> list.forEach { a.put(it.toJson()) } }.toString()

    fun decode(json: String?): List<Entry> {
        // A null or empty string yields an empty list, because JSONArray would throw on empty
        // input.
        if (json.isNullOrEmpty()) return emptyList()
        val a = JSONArray(json)
        return (0 until a.length()).map { Entry.fromJson(a.getJSONObject(it)) }
    }

    /** Extract the entries from the full Inertia page object. */
    fun parse(page: JSONObject): List<Entry> = PlanParser.parse(page)
}
