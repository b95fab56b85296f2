/*
 * Holds one plan entry as six strings and converts it to and from a JSONObject with the same six
 * keys, so toJson output reads back through fromJson.
 */
package de.zennotia.tagesplan

import org.json.JSONObject

data class Entry(
    val date: String,   // yyyy-MM-dd
    val start: String,
    val end: String,    // optional
    val title: String,
    val place: String,
    val note: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("date", date).put("start", start).put("end", end)
        .put("title", title).put("place", place).put("note", note)

    companion object {
        // optString turns any missing key into an empty string, so an absent end arrives as empty.
        fun fromJson(o: JSONObject) = Entry(
            o.optString("date"), o.optString("start"), o.optString("end"),
            o.optString("title"), o.optString("place"), o.optString("note")
        )
    }
}
