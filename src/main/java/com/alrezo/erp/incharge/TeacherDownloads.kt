package com.alrezo.erp.incharge

import java.time.Instant
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// What the app downloads for offline work, and the keys it is kept under.
object TeacherDownloads {
    /**
     * One day's coverage download, scoped to the owner and the academic session.
     */
    @JvmStatic
    fun coverageKey(auth: JSONObject, day: String) = "${Store.owner(auth)}coverage:${auth.optString("session")}:$day"

    /**
     * Stamps the download time into the bundle, stores it as the owner's workspace, and keeps a
     * day snapshot with each date's registers, which the attendance list reads first.
     */
    @JvmStatic
    fun saveWorkspace(store: RecordStore, auth: JSONObject, bundle: JSONObject) {
        val downloaded = Instant.now().toString()
        store.put("${Store.owner(auth)}workspace", bundle.put("downloaded", downloaded))
        bundle.optJSONArray("registers").objects().groupBy { it.optString("date") }.forEach { (date, registers) ->
            store.put("${Store.owner(auth)}workspace-day:${auth.optString("session")}:$date",
                JSONObject().put("downloaded", downloaded).put("registers", JSONArray(registers)))
        }
    }

    /**
     * Downloads the 7-day workspace and today's coverage, and saves both.
     */
    @JvmStatic
    fun refresh(store: RecordStore, auth: JSONObject) {
        saveWorkspace(store, auth, JSONObject(Api.call("GET", "/staff-mobile/workspace?days=7", null, auth, null)))
        val today = LocalDate.now().toString()
        val coverage = JSONObject(Api.call("GET", "/staff-mobile/coverage?date=$today", null, auth, null))
        store.put(coverageKey(auth, today), coverage.put("downloaded", Instant.now().toString()))
    }
}
