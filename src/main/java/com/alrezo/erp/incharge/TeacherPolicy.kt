package com.alrezo.erp.incharge

import java.time.LocalTime
import org.json.JSONObject

// The teacher's rules: which tabs are shown, and which coverage of a day is still owed.
object TeacherPolicy {
    /**
     * An incharge is a teacher whose workspace lists at least one class under "classes".
     */
    @JvmStatic
    fun hasIncharge(workspace: JSONObject?) = workspace?.optJSONArray("classes").objects().isNotEmpty()

    /**
     * The tab names of NAV_ITEMS in their order; "Leave" only for an incharge.
     */
    @JvmStatic
    fun navigation(hasIncharge: Boolean) = StaffActivityBase.NAV_ITEMS.filter { hasIncharge || it != "Leave" }

    /**
     * Null when no plan of the coverage download is pending. A plan is pending when the coverage
     * form would let it be edited (session_open and term_open, each falling back to can_edit), it
     * has no existing record, its assignment is not in done, and its period ("period_end", HH:mm)
     * has ended by now when the download gives that end.
     */
    @JvmStatic
    fun reminder(data: JSONObject, now: LocalTime, done: Set<Long> = emptySet()): String? {
        val pending = data.optJSONArray("records").objects().filter { plan ->
            plan.optBoolean("session_open", plan.optBoolean("can_edit")) && plan.optBoolean("term_open", plan.optBoolean("can_edit")) &&
                plan.isNull("existing") && plan.optLong("assignment_id") !in done &&
                plan.optString("period_end").let { it.isEmpty() || !LocalTime.parse(it).isAfter(now) }
        }
        if (pending.isEmpty()) return null
        return "Record today's topic coverage for " +
            pending.joinToString(", ") { "${it.optString("subject")} · ${it.optString("class_name")}" } + "."
    }
}
