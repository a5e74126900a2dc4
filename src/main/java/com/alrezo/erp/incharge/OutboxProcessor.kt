/*
 * Replays queued outbox rows for the signed-in owner through the injected send function and writes
 * each outcome back to the RecordStore. With no stored auth nothing runs. Success marks the row
 * synced and removes its matching draft. Statuses 400, 409 and 422 mark it for review. A 401 or
 * 403 marks the row and ends the run, and any other failure propagates out of run().
 */
package com.alrezo.erp.incharge

import org.json.JSONObject

class OutboxProcessor(
  private val store: RecordStore,
  private val send: (request: JSONObject, auth: JSONObject) -> Unit,
) {
  fun run() {
    val auth = store.get("auth") ?: return
    val prefix = "${auth.optString("owner")}:"
    val rows = store.list("${prefix}outbox:")
    for (index in 0 until rows.length()) {
      val row = rows.getJSONObject(index)
      if (row.optString("state") != "queued") continue
      val request = row.getJSONObject("request")
      val key = "${prefix}outbox:${request.getString("operation_id")}"
      try {
        // The auth is copied through its string form, so adding this row's session never changes
        // the shared auth object.
        val attemptAuth = JSONObject(auth.toString()).put("session", row.getLong("session"))
        send(request, attemptAuth)
        row.put("state", "synced").put("message", "Server confirmed")
        store.put(key, row)
        store.remove("${prefix}draft:${row.getLong("session")}:${request.getString("target")}")
      } catch (failure: Api.Failure) {
        when (failure.status) {
          400, 409, 422 -> {
            row.put("state", "review").put("message", failure.message)
            store.put(key, row)
          }
          401, 403 -> {
            row.put("state", "sign-in / permission required").put("message", failure.message)
            store.put(key, row)
            return
          }
          else -> throw failure
        }
      }
    }
  }

  companion object {
    fun endpoint(request: JSONObject) = when (request.optString("kind")) {
      "attendance", "" -> "/staff-mobile/sync"
      "coverage" -> "/staff-mobile/coverage-sync"
      else -> throw Api.Failure(400, "Unknown queued workflow; review required")
    }
  }
}
