/*
 * Unit tests of Plan.parse on JSON pages, needing no Android setup. Each test compares the whole
 * list of Entry values, which is expected sorted by date and then time. An entry without a time
 * comes before the timed ones of its day.
 */
package de.zennotia.tagesplan

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class PlanParserTest {
    @Test
    fun portalEntriesByDate() {
        // This page is in the portal's own shape. Each entry's startDate "16.12.2026" overrides
        // the map key 2026-12-15. An ISO startTime with hour 9 becomes "09:05", and ohneZeit true
        // drops the times. The null-title entry is dropped, titles and places are trimmed, and
        // "Hr."/"Fr." follow M/W but not D. The description follows after " · ".
        val page = JSONObject("""{"component": "Therapieplan/Index", "props": {"entries": {
            "2026-12-17": [
                {"bezeichnung": "Massage,", "startDate": null, "startTime": "2026-12-17T9:05:00",
                 "endTime": "2026-12-17T09:35:00", "ohneZeit": false, "behandlerNachname": "Kurz",
                 "behandlerGeschlecht": "M", "terminBeschreibung": "Handtuch mitbringen", "ort": " Raum 1 "},
                {"bezeichnung": null, "startTime": "08:00"},
                {"bezeichnung": "Visite", "ohneZeit": true, "startTime": "07:00", "endTime": "07:10",
                 "behandlerNachname": "Lang", "behandlerGeschlecht": "W", "terminBeschreibung": null, "ort": null}],
            "2026-12-15": [
                {"bezeichnung": "Sport", "startDate": "16.12.2026", "startTime": "14:00", "endTime": "15:00",
                 "behandlerNachname": "Team", "behandlerGeschlecht": "D"}]}}}""")

        assertEquals(
            listOf(
                Entry("2026-12-16", "14:00", "15:00", "Sport", "", "Team"),
                Entry("2026-12-17", "", "", "Visite", "", "Fr. Lang"),
                Entry("2026-12-17", "09:05", "09:35", "Massage", "Raum 1", "Hr. Kurz · Handtuch mitbringen"),
            ),
            Plan.parse(page)
        )
    }

    @Test
    fun anyPageByFieldNames() {
        // The same appointment appears twice and is expected only once.
        val kg = """{"von": "8:00", "therapie": {"name": "KG"}, "hinweis": "Bitte pünktlich"}"""
        // Dates come from a map key, from an enclosing German "datum" and from an ISO "start". The
        // user object has a date but no time or title, and must yield nothing.
        val page = JSONObject("""{"props": {
            "woche": {"2026-12-18": [{"Beginn": "10:15", "ende": "11:00", "titel": "Ergo", "raum": "R3"}]},
            "tage": [{"datum": "17.12.2026", "termine": [$kg, $kg]}],
            "extra": {"start": "2026-12-16T07:30", "label": "Frühsport"},
            "user": {"name": "Anna", "tag": "2026-12-01"}}}""")

        assertEquals(
            listOf(
                Entry("2026-12-16", "07:30", "", "Frühsport", "", ""),
                Entry("2026-12-17", "08:00", "", "KG", "", "Bitte pünktlich"),
                Entry("2026-12-18", "10:15", "11:00", "Ergo", "R3", ""),
            ),
            Plan.parse(page)
        )
    }
}
